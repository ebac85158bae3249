/*
 * Returns a trimmed number or "", and callers must treat "" as no number found.
 */
package com.telsarix.crm;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

/**
 * Resolves the current incoming number when the phone broadcast leaves it empty,
 * falling back to the recently screened number and then the call log.
 */
final class IncomingNumberResolver {

    private IncomingNumberResolver() {}

    /**
     * Sources are tried in order: the raw broadcast value, the screened-number store, and then the
     * newest incoming or missed call-log row.
     */
    static String resolve(Context context, String rawIncomingNumber) {
        if (rawIncomingNumber != null && !rawIncomingNumber.trim().isEmpty()) {
            return rawIncomingNumber.trim();
        }

        // The store is queried with a 60000 ms argument. A non-empty answer is returned without
        // consulting the call log, which relies on recentNumber returning non-null.
        String stored =
            ScreenedNumberStore.recentNumber(context, 60000L);
        if (!stored.isEmpty()) {
            return stored;
        }

        // Without call-log permission, no query is attempted.
        if (!CallLogHelper.hasPermissions(context)) {
            return "";
        }

        // For example, at now = 1,000,000 ms the selection keeps rows with DATE >= 955,000.
        long windowMs = 45_000L;
        Cursor cursor = null;
        try {
            // Rows are sorted newest first, so only the first row is read.
            cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] {
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NORMALIZED_NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                },
                CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.TYPE + " IN (?,?)",
                new String[] {
                    String.valueOf(System.currentTimeMillis() - windowMs),
                    String.valueOf(CallLog.Calls.INCOMING_TYPE),
                    String.valueOf(CallLog.Calls.MISSED_TYPE),
                },
                CallLog.Calls.DATE + " DESC"
            );
            if (cursor != null && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                if (number == null || number.trim().isEmpty()) {
                    // Falls back to the cached normalized number when NUMBER is blank.
                    number = cursor.getString(1);
                }
                return number == null ? "" : number.trim();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }
}
