/*
 * Stand-in for the WebRTC Android library (not the real library): only the members the app uses,
 * so the call code compiles and runs on a JVM. It moves no audio.
 */
package org.webrtc.audio;

import android.media.AudioDeviceInfo;

public class JavaAudioDeviceModule {
    private boolean microphoneMute;
    private AudioDeviceInfo preferredInputDevice;

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void setPreferredInputDevice(AudioDeviceInfo preferredInputDevice) {
        this.preferredInputDevice = preferredInputDevice;
    }

    public void release() {
    }
}
