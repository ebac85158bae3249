package com.telsarix.crm;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * After a call ends, reports the pending CRM call session together with the device call that
 * belongs to it, and clears the session once the backend took it.
 */
final class CrmSessionFinalizer {

    private static final String TAG = "TelsaRixCRM";
    /** The call log row of a just-ended call can appear a moment after the phone goes idle. */
    private static final long DELAY_MS = 2500L;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gb-crm-session-finalizer");
        t.setDaemon(true);
        return t;
    });

    private CrmSessionFinalizer() {}

    static void scheduleAfterCall(Context context) {
        final Context app = context.getApplicationContext();
        EXECUTOR.schedule(() -> {
            try {
                finalizeSession(app);
            } catch (Throwable t) {
                Log.w(TAG, "CRM session finalize failed (handled)", t);
            }
        }, DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static void finalizeSession(Context app) throws Exception {
        CrmPendingSessionStore.Session session = CrmPendingSessionStore.read(app);
        if (session == null
                || !CallBackgroundSyncStore.isBackgroundSyncReady(app)
                || !CallLogHelper.hasPermissions(app)) {
            return;
        }
        // The device call is the first one with the session's number that started after it.
        String phone = CallLogHelper.lastDigits(session.phone, 10);
        List<JSONObject> calls = CallLogHelper.readRecentCalls(app, session.startedMs - 1, 50);
        JSONObject match = null;
        for (JSONObject call : calls) {
            if (!phone.isEmpty() && CallLogHelper.lastDigits(call.optString("phone", ""), 10).equals(phone)) {
                match = call;
            }
        }
        if (match == null) {
            return;
        }
        JSONObject body = CallSyncUploader.sessionJson(session);
        body.put("device_installation_id", CallLogHelper.installationId(app));
        body.put("call", match);
        String[] reply = CallSyncUploader.post(app, "/api/mobile/v1/call-sync/crm-session", body);
        int code = Integer.parseInt(reply[0]);
        if (code >= 200 && code < 300 && new JSONObject(reply[1]).optBoolean("ok", false)) {
            CrmPendingSessionStore.Session now = CrmPendingSessionStore.read(app);
            // A session started meanwhile for another call is kept.
            if (now != null && now.callLogId == session.callLogId) {
                CrmPendingSessionStore.clear(app);
            }
        } else {
            Log.w(TAG, "CRM session report refused: HTTP " + code);
        }
    }
}
