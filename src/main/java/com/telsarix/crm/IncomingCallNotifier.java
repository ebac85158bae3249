/*
 * Shows a caller card for a ringing number, first as a placeholder and then with the CRM match.
 * onRinging launches the IncomingCallActivity overlay and posts a high-priority call notification.
 * When background sync is ready, it starts a worker thread that queries the CRM lookup endpoint
 * and passes the result to updateUi. The volatile ringingPhone ties the steps together: updateUi
 * only applies a result whose number still equals it, and dismiss clears it. Because updateUi and
 * dismiss are both static synchronized, a dismiss cannot interleave with an update in progress.
 */
package com.telsarix.crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class IncomingCallNotifier {
    private static final String CHANNEL_ID = "telsarix_incoming_call";
    /**
     * A single fixed id, so every notify in this class replaces the previous card and dismiss
     * cancels that same card.
     */
    private static final int NOTIFICATION_ID = 77002;
    private static final String TAG = "TelsaRixCRM";
    /** The number still ringing; dismiss clears it so a late lookup shows nothing. */
    private static volatile String ringingPhone;

    private IncomingCallNotifier() {}

    /**
     * Null or blank numbers return before anything is shown. The channel is ensured before the
     * first notify, which the platform requires from Android O onward.
     */
    static void onRinging(Context context, String incomingNumber) {
        if (incomingNumber == null || incomingNumber.trim().isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String phone = incomingNumber.trim();
        ensureChannel(appContext);
        // Set before any UI is shown, so a lookup that completes for this number passes the check
        // in updateUi.
        ringingPhone = phone;
        launchOverlay(appContext, phone, "Incoming call…", "Looking up CRM contact…", false);
        showNotification(appContext, phone, "Incoming call…", "Looking up CRM contact…");

        // Without sync credentials no request is made, and the placeholder texts stay until
        // dismiss.
        if (!CallBackgroundSyncStore.isBackgroundSyncReady(appContext)) {
            return;
        }
        // The network call runs off the caller's thread. The trimmed phone is captured so the
        // eventual result can be matched against ringingPhone.
        new Thread(() -> lookupAndUpdate(appContext, phone), "gb-incoming-lookup").start();
    }

    /**
     * Clearing ringingPhone under the class lock means any later updateUi for the old number
     * returns without touching the overlay or the notification.
     */
    static synchronized void dismiss(Context context) {
        ringingPhone = null;
        IncomingCallOverlay.dismiss();
        NotificationManager manager = context.getApplicationContext().getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Any exception, including a non-JSON body, is logged at debug level and leaves the
     * placeholder UI unchanged.
     */
    private static void lookupAndUpdate(Context context, String phone) {
        try {
            // URLEncoder uses form encoding, so a leading plus is sent as %2B; for example,
            // "+15550100" becomes "%2B15550100".
            String encodedPhone = URLEncoder.encode(phone, StandardCharsets.UTF_8.name());
            String endpoint = CallBackgroundSyncStore.apiBase(context) + "/api/mobile/v1/call-sync/lookup?phone=" + encodedPhone;
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-TelsaRix-FCM-Token", CallBackgroundSyncStore.fcmToken(context));
            connection.setRequestProperty("X-TelsaRix-Call-Sync-Secret", CallBackgroundSyncStore.callSyncSecret(context));
            int code = connection.getResponseCode();
            // Non-2xx responses are read from the error stream and still parsed. A JSON error body
            // without "matched" therefore ends as "Unknown caller".
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            // With no stream, the method returns before scheduling the post-call sync and before
            // any UI update.
            if (in == null) {
                connection.disconnect();
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    body.append(line);
                }
            }
            connection.disconnect();
            // Runs once a body has been read, before parsing, so it is scheduled even when the
            // body later fails to parse.
            CallBackgroundSyncScheduler.scheduleAfterCall(context);
            JSONObject response = new JSONObject(body.toString());
            if (!response.optBoolean("matched", false)) {
                updateUi(context, phone, "Unknown caller", "lead", false);
                return;
            }
            String name = response.optString("contact_name", "").trim();
            String entityType = response.optString("entity_type", "lead");
            // A blank contact_name falls back to "CRM contact", and a missing entity_type falls
            // back to "lead".
            updateUi(context, phone, name.isEmpty() ? "CRM contact" : name, entityType, true);
        } catch (Exception e) {
            Log.d(TAG, "incoming lookup failed", e);
        }
    }

    /**
     * The equality check drops results for a call that was dismissed or replaced by a newer
     * ringing number.
     */
    private static synchronized void updateUi(Context context, String phone, String title, String entityType, boolean matched) {
        if (!phone.equals(ringingPhone)) {
            return;
        }
        // For example, matched with entity_type "client" gives "Incoming client call"; an
        // unmatched caller always gets the lead prompt.
        String subtitle = matched ? "Incoming " + entityType + " call" : "Add as lead after call";
        IncomingCallOverlay.updateLookup(title, subtitle, matched);
        showNotification(context, phone, title, subtitle);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is the application, not an activity.
     * SINGLE_TOP lets a repeat launch reuse a visible overlay. A failure is only logged, so the
     * notification is still posted.
     */
    private static void launchOverlay(Context context, String phone, String title, String subtitle, boolean matched) {
        try {
            Intent intent = new Intent(context, IncomingCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("phone", phone);
            intent.putExtra("title", title);
            intent.putExtra("subtitle", subtitle);
            intent.putExtra("matched", matched);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "incoming overlay launch failed", e);
        }
    }

    private static void showNotification(Context context, String phone, String title, String subtitle) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra("phone", phone);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // overwrite its phone extra with the latest number.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(subtitle + " · " + phone)
            .setSubText(phone)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
        // The full-screen intent is attached only on Android Q and above; older versions get the
        // heads-up notification alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setFullScreenIntent(pendingIntent, true);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Runs on every ring; registering an already existing channel id again is allowed by the
     * platform.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Incoming CRM calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Shows CRM lead/client name on incoming calls");
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
