/*
 * Switches device audio between a voice-call setup, routed to the loudspeaker or the earpiece, and
 * normal playback. prepare starts a call on the speaker, setSpeakerEnabled moves between the two
 * routes, and reset abandons focus and restores normal mode. Each route change first requests
 * voice-communication audio focus and sets in-communication mode. From Android S on, the
 * communication-device API also chooses the output. applyPreferredInputDevice separately points a
 * WebRTC audio module at the built-in microphone.
 */
package com.telsarix.crm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeVoiceCallAudioController {
    private final Context appContext;
    /**
     * The same listener instance is passed to both the request and the abandon calls on the legacy
     * path, which is how the system matches them.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // Focus changes are ignored.
    };
    /**
     * Set only on API O and above, and replaced on every request, so only the most recent request
     * is abandoned.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Starts true, and reset sets it back to true even though reset turns the speakerphone off.
     */
    private boolean speakerEnabled = true;

    NativeVoiceCallAudioController(Context context) {
        appContext = context.getApplicationContext();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    void prepare() {
        speakerEnabled = true;
        routeToSpeaker();
    }

    void setSpeakerEnabled(boolean enabled) {
        speakerEnabled = enabled;
        if (enabled) {
            routeToSpeaker();
        } else {
            routeToEarpiece();
        }
    }

    void applyPreferredInputDevice(JavaAudioDeviceModule audioDeviceModule) {
        if (audioDeviceModule == null) {
            return;
        }

        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }

        // If no built-in microphone is listed, this stays null and null is passed to the module.
        AudioDeviceInfo preferredInput = null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                preferredInput = device;
                break;
            }
        }

        audioDeviceModule.setPreferredInputDevice(preferredInput);
    }

    void reset() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }

        abandonCallAudioFocus(audioManager);
        // clearCommunicationDevice exists only from API level S.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }
        // Focus is abandoned first, then the speaker and mode are restored.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        speakerEnabled = true;
    }

    private void routeToSpeaker() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        requestCallAudioFocus(audioManager);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Clearing any explicitly chosen communication device leaves setSpeakerphoneOn to
            // choose the speaker route.
            audioManager.clearCommunicationDevice();
        }
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
    }

    private void routeToEarpiece() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        requestCallAudioFocus(audioManager);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        // Two passes run over the same list. The first takes the earpiece, and the second takes
        // the first wired or Bluetooth headset. Each takes the first device that
        // setCommunicationDevice accepts. For example, with [Bluetooth SCO, earpiece], the
        // earpiece wins because the first pass looks only for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                if (device == null) {
                    continue;
                }
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    && audioManager.setCommunicationDevice(device)) {
                    audioManager.setMicrophoneMute(false);
                    return;
                }
            }

            for (AudioDeviceInfo device : devices) {
                if (device == null) {
                    continue;
                }
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    if (audioManager.setCommunicationDevice(device)) {
                        audioManager.setMicrophoneMute(false);
                        return;
                    }
                }
            }
        }

        // Reached below API S, or when no device was accepted, in which case routing depends only
        // on setSpeakerphoneOn(false).
        audioManager.setMicrophoneMute(false);
    }

    private void requestCallAudioFocus(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            // A new request is built on every route change.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusListener)
                .setAcceptsDelayedFocusGain(true)
                .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            );
        }
    }

    private void abandonCallAudioFocus(AudioManager audioManager) {
        // The legacy abandon also runs on API O and above when no request is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }
}
