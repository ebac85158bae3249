/*
 * Plays call tones: a pulsed ringback for outgoing calls, generated on the voice-call stream, and
 * the device's looping default ringtone for incoming calls. Both start methods call stop first, so
 * only one tone source plays at a time. The ringback loop ends when the active flag is cleared and
 * every pending main-thread callback is removed.
 */
package com.telsarix.crm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

final class NativeWhatsappCallToneHelper {
    /**
     * Ringback pulses run on the main looper; stop removes every pending callback posted through
     * this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator toneGenerator;
    private MediaPlayer ringbackPlayer;
    private Ringtone incomingRingtone;
    private Runnable ringbackPulse;
    private boolean active;

    void startRingback(Context context) {
        stop();
        active = true;
        try {
            // Volume 75 on ToneGenerator's 0–100 scale.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
            ringbackPulse = new Runnable() {
                @Override
                public void run() {
                    if (!active || toneGenerator == null) {
                        return;
                    }
                    // Each pulse sounds for 900 ms and reschedules itself 1800 ms after starting.
                    // That gives roughly 900 ms of tone followed by 900 ms of silence per cycle.
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 900);
                    handler.postDelayed(this, 1800);
                }
            };
            handler.post(ringbackPulse);
        } catch (Exception ignore) {
        }
    }

    void startIncoming(Context context) {
        stop();
        active = true;
        try {
            Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // When no default ringtone is set, the default notification sound is used instead.
            if (tone == null) {
                tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            incomingRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), tone);
            if (incomingRingtone != null) {
                incomingRingtone.setLooping(true);
                incomingRingtone.play();
            }
        } catch (Exception ignore) {
            // If the ringtone cannot be created or played, the generated ringback is used instead.
            startRingback(context);
        }
    }

    void stop() {
        // Clearing active first makes any pulse that still runs return without sounding or
        // rescheduling.
        active = false;
        handler.removeCallbacksAndMessages(null);
        ringbackPulse = null;
        if (toneGenerator != null) {
            try {
                toneGenerator.stopTone();
            } catch (Exception ignore) {
            }
            // The generator is released after stopping its tone, and the field is nulled so a
            // pulse check sees no generator.
            toneGenerator.release();
            toneGenerator = null;
        }
        if (incomingRingtone != null) {
            try {
                if (incomingRingtone.isPlaying()) {
                    incomingRingtone.stop();
                }
            } catch (Exception ignore) {
            }
            incomingRingtone = null;
        }
        if (ringbackPlayer != null) {
            try {
                ringbackPlayer.stop();
            } catch (Exception ignore) {
            }
            ringbackPlayer.release();
            ringbackPlayer = null;
        }
    }
}
