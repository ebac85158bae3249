/*
 * Holds at most one CRM call session (call log id, phone, start time) in a private preferences
 * file. write overwrites it, read returns null unless the id is positive and the phone is
 * non-empty, and clear removes it. CallSyncUploader attaches the session to uploads, and
 * CrmSessionFinalizer clears it once the backend confirms it.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one CRM call session started from the page and waiting to be matched to a device call.
 */
final class CrmPendingSessionStore {

    private static final String PREFS = "telsarix_crm_pending_session";
    private static final String KEY_ID = "call_log_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_STARTED = "started_ms";

    /**
     * An immutable snapshot of the stored values.
     */
    static final class Session {
        final int callLogId;
        final String phone;
        final long startedMs;

        Session(int callLogId, String phone, long startedMs) {
            this.callLogId = callLogId;
            this.phone = phone;
            this.startedMs = startedMs;
        }
    }

    private CrmPendingSessionStore() {}

    static void write(Context context, int callLogId, String phone, long startedMs) {
        // The three keys are written together with commit, so a read right after sees the new
        // session.
        prefs(context).edit()
                .putInt(KEY_ID, callLogId)
                .putString(KEY_PHONE, phone)
                .putLong(KEY_STARTED, startedMs)
                .commit();
    }

    /** Returns the stored session, or null when there is none. */
    static Session read(Context context) {
        SharedPreferences p = prefs(context);
        int id = p.getInt(KEY_ID, 0);
        String phone = p.getString(KEY_PHONE, "");
        // The default id of 0 means no session. A negative id or an empty phone also counts as
        // none.
        if (id <= 0 || phone == null || phone.isEmpty()) {
            return null;
        }
        // A missing start time reads as 0.
        return new Session(id, phone, p.getLong(KEY_STARTED, 0L));
    }

    static void clear(Context context) {
        // Clears every key in this file, which is exactly the one session.
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
