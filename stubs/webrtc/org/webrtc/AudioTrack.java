/*
 * Stand-in for the WebRTC Android library (not the real library): only the members the app uses,
 * so the call code compiles and runs on a JVM. It moves no audio.
 */
package org.webrtc;

public class AudioTrack {
    boolean enabled = true;
    private boolean disposed;

    AudioTrack() {
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
