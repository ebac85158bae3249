/*
 * Steers voice-call audio between the loudspeaker and the earpiece, keeping audio focus and
 * communication mode in step. The plugin methods switch to the UI thread, update userWantsSpeaker,
 * and then call routeToSpeaker, routeToEarpiece or resetRoute. The two route methods request focus
 * first, while resetRoute abandons it. On Android 12 and later, listeners registered at load push
 * the route back to the earpiece when the system picks the built-in speaker or enters a call mode
 * while userWantsSpeaker is false. That flag is the state shared between the methods and those
 * listeners.
 */
package com.telsarix.crm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    /**
     * Holds the last focus request built on API 26 and later, so abandonCallAudioFocus releases
     * that same request; it is set to null after release.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Starts true, so the listeners do nothing until setSpeakerphone(false) flips it.
     */
    private boolean userWantsSpeaker = true;
    /**
     * Keeps a second load from adding duplicate listeners.
     */
    private boolean routeListenersRegistered = false;

    /**
     * Focus changes are ignored. The same instance is passed to both request and abandon on older
     * APIs so the two calls match.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };

    @Override
    public void load() {
        super.load();
        registerRouteListeners();
    }

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Re-enforce earpiece if the OS moves the route to speaker while not user-requested. */
    private void registerRouteListeners() {
        if (routeListenersRegistered) return;
        AudioManager am = audioManager();
        if (am == null) return;
        // The flag is set before the version check, so below Android 12 the method marks itself
        // done without registering anything.
        routeListenersRegistered = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.addOnCommunicationDeviceChangedListener(getActivity().getMainExecutor(), device -> {
                // The flag is read inside the callback, so a later setSpeakerphone(true) stops the
                // re-routing without unregistering.
                if (userWantsSpeaker) return;
                if (device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    getActivity().runOnUiThread(this::routeToEarpiece);
                }
            });
            am.addOnModeChangedListener(getActivity().getMainExecutor(), mode -> {
                if (userWantsSpeaker) return;
                // Only communication or in-call modes are corrected, so the switch to normal mode
                // in resetRoute does not re-force the earpiece.
                if (mode != AudioManager.MODE_IN_COMMUNICATION && mode != AudioManager.MODE_IN_CALL) return;
                getActivity().runOnUiThread(this::routeToEarpiece);
            });
        }
    }

    /** Route setup on main thread for a voice call — defaults to speaker. */
    @PluginMethod
    public void prepareForVoiceCall(PluginCall call) {
        // The call resolves from inside the UI-thread task, so the JS promise settles only after
        // routing has run.
        getActivity().runOnUiThread(() -> {
            userWantsSpeaker = true;
            routeToSpeaker();
            call.resolve();
        });
    }

    /** Force earpiece (unless user enabled speaker). */
    @PluginMethod
    public void enforceEarpiece(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!userWantsSpeaker) {
                routeToEarpiece();
            }
            call.resolve();
        });
    }

    /** Speaker / earpiece toggle. */
    @PluginMethod
    public void setSpeakerphone(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            // The reported flag starts as the requested value and is then overwritten with what
            // the system actually selected. On Android 12 and later it reports whether the
            // communication device is the built-in speaker, keeping the requested value if no
            // device is set. On older versions it reports the speakerphone state.
            userWantsSpeaker = enabled;
            if (enabled) {
                routeToSpeaker();
            } else {
                routeToEarpiece();
            }
            AudioManager am = audioManager();
            JSObject ret = new JSObject();
            ret.put("enabled", userWantsSpeaker);
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo dev = am.getCommunicationDevice();
                if (dev != null) {
                    ret.put("enabled", dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                }
            } else if (am != null) {
                ret.put("enabled", am.isSpeakerphoneOn());
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void resetAudioRoute(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Restoring the default also stops the listeners from forcing the earpiece after the
            // call.
            userWantsSpeaker = true;
            resetRoute();
            call.resolve();
        });
    }

    /**
     * Sets focus and communication mode. On Android 12 and later it clears any chosen device,
     * tries the built-in earpiece first, then a wired or Bluetooth headset, and returns at the
     * first device the system accepts. If no device is accepted, or on older versions, it falls
     * back to turning speakerphone off.
     */
    private void routeToEarpiece() {
        AudioManager am = audioManager();
        if (am == null) return;
        requestCallAudioFocus(am);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
            List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo d : devices) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE && am.setCommunicationDevice(d)) {
                    am.setSpeakerphoneOn(false);
                    return;
                }
            }
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                ) {
                    if (am.setCommunicationDevice(d)) {
                        am.setSpeakerphoneOn(false);
                        return;
                    }
                }
            }
        }
        am.setSpeakerphoneOn(false);
    }

    private void routeToSpeaker() {
        AudioManager am = audioManager();
        if (am == null) return;
        requestCallAudioFocus(am);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Clearing the communication device drops an earpiece or headset selected earlier, so
            // the speakerphone flag can take effect.
            am.clearCommunicationDevice();
        }
        am.setSpeakerphoneOn(true);
    }

    /**
     * Runs setup in reverse: it releases focus, clears the device, turns the speaker off, and
     * returns the mode to normal.
     */
    private void resetRoute() {
        AudioManager am = audioManager();
        if (am == null) return;
        abandonCallAudioFocus(am);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice();
        }
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Builds a new gain request on each call, replacing the stored one. Because delayed gain is
     * accepted, the system may grant focus later instead of refusing it.
     */
    private void requestCallAudioFocus(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .setAcceptsDelayedFocusGain(true)
                .build();
            am.requestAudioFocus(audioFocusRequest);
        } else {
            //noinspection deprecation
            am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonCallAudioFocus(AudioManager am) {
        // On API 26 and later with no stored request, this falls through to the listener-based
        // abandon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            am.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        } else {
            //noinspection deprecation
            am.abandonAudioFocus(focusListener);
        }
    }
}
