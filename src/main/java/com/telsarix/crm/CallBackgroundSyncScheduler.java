package com.telsarix.crm;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs one call sync pass (queue new calls, then upload) a short while later on a worker thread.
 * Scheduling again replaces the pass that is still waiting.
 */
final class CallBackgroundSyncScheduler {

    private static final String TAG = "TelsaRixCRM";
    private static final long DELAY_MS = 3000L;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gb-call-sync-scheduled");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> pending;

    private CallBackgroundSyncScheduler() {}

    static synchronized void scheduleAfterCall(Context context) {
        final Context app = context.getApplicationContext();
        if (pending != null) {
            pending.cancel(false);
        }
        pending = EXECUTOR.schedule(() -> {
            try {
                CallSyncEngine.onCallActivity(app);
                CallSyncUploader.runAfterCall(app);
            } catch (Throwable t) {
                Log.w(TAG, "scheduled call sync failed (handled)", t);
            }
        }, DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
