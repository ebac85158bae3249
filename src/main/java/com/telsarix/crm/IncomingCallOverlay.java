/*
 * Tracks the single IncomingCallActivity currently on screen, so the notifier can update or close
 * it from a background thread. The reference is weak, so a destroyed activity can still be
 * collected.
 */
package com.telsarix.crm;

import java.lang.ref.WeakReference;

final class IncomingCallOverlay {
    private static WeakReference<IncomingCallActivity> activeRef;

    private IncomingCallOverlay() {}

    static void register(IncomingCallActivity activity) {
        activeRef = new WeakReference<>(activity);
    }

    static void unregister(IncomingCallActivity activity) {
        // The identity check stops an older instance's unregister from clearing a newer
        // registration.
        if (activeRef != null && activeRef.get() == activity) {
            activeRef = null;
        }
    }

    static void dismiss() {
        IncomingCallActivity active = activeRef != null ? activeRef.get() : null;
        if (active != null) {
            // finish is posted to the activity's UI thread because dismiss may be called from any
            // thread. The reference is cleared at once rather than waiting for the posted finish.
            active.runOnUiThread(() -> {
                if (!active.isFinishing()) {
                    active.finish();
                }
            });
        }
        activeRef = null;
    }

    /**
     * With no live activity the update is dropped; the notification is updated separately by the
     * caller.
     */
    static void updateLookup(String title, String subtitle, boolean matched) {
        IncomingCallActivity active = activeRef != null ? activeRef.get() : null;
        if (active == null) {
            return;
        }
        active.runOnUiThread(() -> active.applyLookup(title, subtitle, matched));
    }
}
