/*
 * Parses a sync response, picks one eligible call item and turns it into a pending review record
 * for the post-call screen. Every step is gated by the prompt flag in `CallPostCallReviewStore`.
 * The pending session from `CrmPendingSessionStore` decides which merged item may be chosen and
 * whether the record is marked `fromDeviceSync`. The record is saved, handed to the WebView when
 * `MainActivity` is in the foreground, and always announced with a notification that reopens
 * `MainActivity` with "open_post_call".
 */
package com.telsarix.crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores a pending post-call review from the sync response and shows a native post-call prompt.
 */
final class CallPostCallNotifier {

    private static final String CHANNEL_ID = "telsarix_post_call";
    /**
     * A fixed notification id means each new prompt replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 77003;

    private CallPostCallNotifier() {}

    /**
     * Returns silently when the prompt is disabled, the response is empty, there are no items, or
     * `pickItem` finds none.
     */
    static void handleSyncResponse(@NonNull Context context, @Nullable String responseJson) {
        if (!CallPostCallReviewStore.isPromptEnabled(context)) {
            return;
        }
        if (responseJson == null || responseJson.isEmpty()) {
            return;
        }
        // Any JSON parse or put failure ends the method without saving or notifying.
        try {
            JSONObject data = new JSONObject(responseJson);
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) {
                return;
            }
            JSONObject item = pickItem(context, items);
            if (item == null) {
                return;
            }

            CrmPendingSessionStore.Session session = CrmPendingSessionStore.read(context);
            // The record counts as the app's own session only when the stored session's
            // `callLogId` equals the item id and the item is merged.
            boolean matchesSession = session != null
                    && session.callLogId == item.optInt("id", 0)
                    && item.optBoolean("merged", false);

            // Case-insensitive match to "lead" or "client"; any other value, including a missing
            // one, becomes "unknown".
            String entityType = "unknown";
            if ("lead".equalsIgnoreCase(item.optString("entity_type", ""))) {
                entityType = "lead";
            } else if ("client".equalsIgnoreCase(item.optString("entity_type", ""))) {
                entityType = "client";
            }
            // The id falls back from `entity_id` to `lead_id` to `client_id`: entity_id 0 with
            // lead_id 42 gives 42, and if all are missing it stays 0.
            int entityId = item.optInt("entity_id", 0);
            if (entityId <= 0) {
                entityId = item.optInt("lead_id", 0);
            }
            if (entityId <= 0) {
                entityId = item.optInt("client_id", 0);
            }
            String entityName = item.optString("contact_name", "").trim();
            if (entityName.isEmpty()) {
                // An unknown entity is labelled "Unknown caller"; a matched lead or client without
                // a name is labelled "CRM contact".
                entityName = "unknown".equals(entityType) ? "Unknown caller" : "CRM contact";
            }

            JSONObject pending = new JSONObject();
            pending.put("callLogId", item.optInt("id", 0));
            pending.put("entityType", entityType);
            pending.put("entityId", entityId);
            pending.put("entityName", entityName);
            pending.put("phone", item.optString("phone", ""));
            // The start time is estimated as one minute before now, not taken from the item.
            pending.put("startedAt", System.currentTimeMillis() - 60_000L);
            pending.put("networkType", "call");
            // `fromDeviceSync` is present only when the item did not match the pending session.
            if (!matchesSession) {
                pending.put("fromDeviceSync", true);
            }

            CallPostCallReviewStore.save(context, pending.toString());

            // The WebView gets the record only while in the foreground, but the notification is
            // posted either way.
            if (MainActivity.isInForeground()) {
                MainActivity.dispatchPostCallReviewToWebView(context);
            }
            showNotification(context, entityName, item.optString("phone", ""));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Skips null items and ids ≤ 0, and accepts a merged item only when its id equals the
     * session's `callLogId`; otherwise the first non-merged item wins. Example: [{id 5, merged},
     * {id 6}] returns 5 when the session id is 5, and returns 6 when there is no session.
     */
    private static JSONObject pickItem(@NonNull Context context, @NonNull JSONArray items) {
        CrmPendingSessionStore.Session session = CrmPendingSessionStore.read(context);
        int wantId = session != null ? session.callLogId : 0;

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            int id = item.optInt("id", 0);
            if (id <= 0) {
                continue;
            }
            if (item.optBoolean("merged", false)) {
                if (wantId > 0 && wantId == id) {
                    return item;
                }
                continue;
            }
            return item;
        }
        return null;
    }

    private static void showNotification(@NonNull Context context, String entityName, String phone) {
        Context appCtx = context.getApplicationContext();
        ensureChannel(appCtx);
        Intent open = new Intent(appCtx, MainActivity.class);
        // `SINGLE_TOP|CLEAR_TOP` reuses a running `MainActivity`, and the extra tells it to open
        // the review.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("open_post_call", true);
        // Fixed request code 1 with `FLAG_UPDATE_CURRENT` means all prompts share one
        // PendingIntent carrying the latest extras.
        PendingIntent pi = PendingIntent.getActivity(
                appCtx,
                1,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Shows the phone number when known, otherwise a hint to tap.
        String text = phone != null && !phone.isEmpty() ? phone : "Tap to log call outcome";
        NotificationCompat.Builder b = new NotificationCompat.Builder(appCtx, CHANNEL_ID)
                .setContentTitle("Log call: " + entityName)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = appCtx.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, b.build());
        }
    }

    private static void ensureChannel(@NonNull Context context) {
        // Channels exist only from API 26. Creating one that already exists keeps its importance,
        // so calling this before each notification is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Post-call review",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }
}
