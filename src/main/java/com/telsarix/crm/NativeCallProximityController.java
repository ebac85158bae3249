/*
 * Keeps one proximity screen-off wake lock, so the screen can turn off while something covers the
 * sensor, and setEnabled switches it on or off. The lock is created on the first enable and reused
 * after that. The enabled flag is true only after an acquire succeeds. destroy releases the lock
 * and drops it, so a later enable builds a new one.
 */
package com.telsarix.crm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

final class NativeCallProximityController {
    private static final String TAG = "NativeCallProximity";

    private final PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;
    private boolean enabled;

    NativeCallProximityController(Context context) {
        powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    void setEnabled(boolean shouldEnable) {
        if (shouldEnable) {
            acquire();
        } else {
            release();
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    void destroy() {
        release();
        proximityWakeLock = null;
    }

    private void acquire() {
        // Repeated enables return here, so calling setEnabled(true) twice acquires only once.
        if (enabled) {
            return;
        }

        if (powerManager == null) {
            return;
        }

        try {
            if (proximityWakeLock == null) {
                proximityWakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "TelsaRix:NativeWaCallProximity"
                );
                // With reference counting off, a single release frees the lock however many times
                // it was acquired.
                proximityWakeLock.setReferenceCounted(false);
            }
            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
            enabled = true;
        } catch (Exception error) {
            Log.w(TAG, "Could not enable proximity screen-off: " + error.getMessage());
            // On failure the flag stays false, so a later enable tries again.
            enabled = false;
        }
    }

    private void release() {
        // The flag is cleared before the lock is touched, so isEnabled reads false even if release
        // throws below.
        enabled = false;
        PowerManager.WakeLock lock = proximityWakeLock;
        if (lock == null) {
            return;
        }

        try {
            if (lock.isHeld()) {
                lock.release();
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not release proximity wake lock: " + error.getMessage());
        }
    }
}
