/*
 * Keeps the background call sync settings in the preferences that SecureSecretStore.prefs returns:
 * mode, push token, sync secret, API base address, the call-log cursor and the last upload error.
 * Each reader has a fallback for a missing key: the mode reads as "off", the API base as a
 * built-in default, the cursor as 0 and the other strings as "". CallSyncEngine, CallSyncUploader
 * and CrmSessionFinalizer all check isBackgroundSyncReady before doing any work. Every write uses
 * commit, so the value is on disk when the method returns.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the native call-log background sync, kept in the secret store's preferences.
 */
final class CallBackgroundSyncStore {

    /**
     * Returned by apiBase when no base is stored or the stored one is empty.
     */
    private static final String DEFAULT_API_BASE = "https://crm-backend.example";

    private static final String KEY_MODE = "sync_mode";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_SECRET = "call_sync_secret";
    private static final String KEY_API_BASE = "api_base";
    private static final String KEY_LAST_SYNC = "last_sync_ms";
    private static final String KEY_LAST_ERROR = "last_sync_error";

    private CallBackgroundSyncStore() {}

    /** Writes the given values; a null argument leaves the stored value as it was. */
    static void update(Context context, String mode, String fcmToken, String secret, String apiBase, Long lastSyncMs) {
        SharedPreferences.Editor editor = SecureSecretStore.prefs(context).edit();
        if (mode != null) editor.putString(KEY_MODE, mode.trim());
        if (fcmToken != null) editor.putString(KEY_FCM_TOKEN, fcmToken.trim());
        if (secret != null) editor.putString(KEY_SECRET, secret.trim());
        // Trailing slashes are stripped so that CallSyncUploader.post can append a path that
        // starts with "/" without producing a double slash.
        if (apiBase != null) editor.putString(KEY_API_BASE, trimSlashes(apiBase.trim()));
        if (lastSyncMs != null) editor.putLong(KEY_LAST_SYNC, lastSyncMs);
        // All the non-null values go out in one synchronous write.
        editor.commit();
    }

    static String syncMode(Context context) {
        String mode = SecureSecretStore.prefs(context).getString(KEY_MODE, "");
        // A mode that is unset or empty reads as "off", and isBackgroundSyncReady treats "off" as
        // disabled.
        return mode == null || mode.isEmpty() ? "off" : mode;
    }

    static String fcmToken(Context context) {
        return SecureSecretStore.prefs(context).getString(KEY_FCM_TOKEN, "");
    }

    static String callSyncSecret(Context context) {
        return SecureSecretStore.prefs(context).getString(KEY_SECRET, "");
    }

    static String apiBase(Context context) {
        String base = SecureSecretStore.prefs(context).getString(KEY_API_BASE, "");
        return base == null || base.isEmpty() ? DEFAULT_API_BASE : base;
    }

    static long lastSyncMs(Context context) {
        return SecureSecretStore.prefs(context).getLong(KEY_LAST_SYNC, 0L);
    }

    static void writeLastSyncMs(Context context, long ms) {
        // The cursor is the started_ms of the newest call that CallSyncEngine queued.
        // readRecentCalls asks only for calls that started strictly after it.
        SecureSecretStore.prefs(context).edit().putLong(KEY_LAST_SYNC, ms).commit();
    }

    /** The last upload failure, "" when the last upload went through. */
    static String lastError(Context context) {
        return SecureSecretStore.prefs(context).getString(KEY_LAST_ERROR, "");
    }

    static void writeLastError(Context context, String error) {
        // A null error is stored as "", so lastError still means "the last upload went through".
        SecureSecretStore.prefs(context).edit().putString(KEY_LAST_ERROR, error == null ? "" : error).commit();
    }

    /**
     * Ready needs all three: a mode other than "off", a non-empty API base and a non-empty sync
     * secret.
     */
    static boolean isBackgroundSyncReady(Context context) {
        return !"off".equals(syncMode(context))
                && !apiBase(context).isEmpty()
                && !callSyncSecret(context).isEmpty();
    }

    private static String trimSlashes(String base) {
        // Removes any number of trailing slashes, for example "base//" becomes "base".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
