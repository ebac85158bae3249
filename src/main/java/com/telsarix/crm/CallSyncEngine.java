package com.telsarix.crm;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

/**
 * Moves new call-log rows into the upload queue and advances the call-log cursor.
 */
final class CallSyncEngine {

    private static final String TAG = "TelsaRixCRM";
    private static final int MAX_CALLS_PER_PASS = 200;

    private CallSyncEngine() {}

    /** Queues the calls newer than the cursor, then moves the cursor to the newest one queued. */
    static synchronized void onCallActivity(Context context) {
        Context app = context.getApplicationContext();
        if (!CallBackgroundSyncStore.isBackgroundSyncReady(app) || !CallLogHelper.hasPermissions(app)) {
            return;
        }
        long cursor = CallBackgroundSyncStore.lastSyncMs(app);
        List<JSONObject> calls = CallLogHelper.readRecentCalls(app, cursor, MAX_CALLS_PER_PASS);
        long newest = cursor;
        CallSyncQueueDb queue = CallSyncQueueDb.get(app);
        for (JSONObject call : calls) {
            queue.enqueue(call);
            newest = Math.max(newest, call.optLong("started_ms", 0L));
        }
        if (newest > cursor) {
            CallBackgroundSyncStore.writeLastSyncMs(app, newest);
        }
        Log.d(TAG, "call sync engine queued " + calls.size() + " call(s)");
    }

    /** Queues new calls and uploads the queue, on a worker thread. */
    static void onAppReady(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                onCallActivity(app);
                CallSyncUploader.runAfterCall(app);
            } catch (Throwable t) {
                Log.w(TAG, "call sync on app ready failed (handled)", t);
            }
        }, "gb-call-sync-ready").start();
    }
}
