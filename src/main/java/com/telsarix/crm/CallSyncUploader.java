/*
 * Each runAfterCall uploads one batch of up to 100 queued calls. It builds a body with the sync
 * mode, the install id, the calls and the pending CRM session if there is one, and posts it. It
 * then removes only the ids listed in the reply's "accepted" array, records success or failure as
 * the last error, and hands the reply to CallPostCallNotifier. The scheduler and the app-ready
 * thread both call runAfterCall; it is synchronized, so two passes never post the same batch at
 * once. CrmSessionFinalizer also uses post and sessionJson.
 */
package com.telsarix.crm;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the queued calls to the CRM backend and hands the reply to the post-call prompt.
 * Blocking: call it on a worker thread.
 */
final class CallSyncUploader {

    private static final String TAG = "TelsaRixCRM";
    private static final int BATCH_SIZE = 100;

    private CallSyncUploader() {}

    static synchronized void runAfterCall(Context context) {
        Context app = context.getApplicationContext();
        // A disabled sync leaves the queue untouched.
        if (!CallBackgroundSyncStore.isBackgroundSyncReady(app)) {
            return;
        }
        CallSyncQueueDb queue = CallSyncQueueDb.get(app);
        List<JSONObject> calls = queue.pending(BATCH_SIZE);
        // With nothing queued, the stored last error is left as it was.
        if (calls.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("sync_mode", CallBackgroundSyncStore.syncMode(app));
            body.put("device_installation_id", CallLogHelper.installationId(app));
            JSONArray items = new JSONArray();
            for (JSONObject call : calls) {
                items.put(call);
            }
            body.put("calls", items);
            CrmPendingSessionStore.Session session = CrmPendingSessionStore.read(app);
            // The session goes in only when CrmPendingSessionStore.read returns one, meaning a
            // positive id and a non-empty phone.
            if (session != null) {
                body.put("crm_session", sessionJson(session));
            }

            String[] reply = post(app, "/api/mobile/v1/call-sync/upload", body);
            // post returns the status code as a string in reply[0].
            int code = Integer.parseInt(reply[0]);
            // On a non-2xx reply the error is saved and every call stays queued for the next pass.
            if (code < 200 || code >= 300) {
                CallBackgroundSyncStore.writeLastError(app, "HTTP " + code + ": " + errorMessage(reply[1]));
                return;
            }
            JSONObject response = new JSONObject(reply[1]);
            // If "accepted" is missing, nothing is removed. Calls left out of the array stay
            // queued and are sent again on the next pass.
            JSONArray accepted = response.optJSONArray("accepted");
            List<String> taken = new ArrayList<>();
            if (accepted != null) {
                for (int i = 0; i < accepted.length(); i++) {
                    taken.add(accepted.optString(i));
                }
            }
            queue.remove(taken);
            // The error is cleared only after a 2xx reply that parsed.
            CallBackgroundSyncStore.writeLastError(app, "");
            CallPostCallNotifier.handleSyncResponse(app, reply[1]);
        } catch (Exception e) {
            Log.w(TAG, "call sync upload failed", e);
            CallBackgroundSyncStore.writeLastError(app, String.valueOf(e.getMessage()));
        }
    }

    static JSONObject sessionJson(CrmPendingSessionStore.Session session) throws Exception {
        JSONObject out = new JSONObject();
        out.put("call_log_id", session.callLogId);
        out.put("phone", session.phone);
        out.put("started_ms", session.startedMs);
        return out;
    }

    /** POSTs JSON to {apiBase}{path} with the call-sync headers; returns {status, body}. */
    static String[] post(Context context, String path, JSONObject body) throws Exception {
        URL url = new URL(CallBackgroundSyncStore.apiBase(context) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Times out after 10 s to connect and 15 s waiting for data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The stored push token and sync secret go in headers; each is "" when not set.
            connection.setRequestProperty("X-TelsaRix-FCM-Token", CallBackgroundSyncStore.fcmToken(context));
            connection.setRequestProperty("X-TelsaRix-Call-Sync-Secret", CallBackgroundSyncStore.callSyncSecret(context));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The output stream is closed before getResponseCode, so the request body is complete
            // when the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            // Non-2xx bodies come from the error stream. It can be null, which gives an empty body
            // text.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(NativeWhatsappApiClient.readAll(in), StandardCharsets.UTF_8);
            return new String[] { String.valueOf(code), text };
        } finally {
            // Disconnects in finally, so the connection is released even when writing or reading
            // throws.
            connection.disconnect();
        }
    }

    private static String errorMessage(String body) {
        try {
            // Prefers the JSON "message" field. When it is empty, or the body is not JSON, the raw
            // body is used.
            String message = new JSONObject(body).optString("message", "");
            if (!message.isEmpty()) {
                return message;
            }
        } catch (Exception ignored) {
        }
        return body;
    }
}
