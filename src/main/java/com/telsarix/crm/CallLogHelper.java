/*
 * Reads the Android call log through the content resolver and turns each row into a JSONObject
 * under the keys the sync sends: device_call_id, phone, privacy flag, direction, call_type,
 * duration, start in milliseconds, ISO start and end times, and an optional SIM account and label.
 * readRecentCalls serves the cursor-based sync. findBestCallForRecording picks the call a
 * recording belongs to by comparing call end times with the file's time. Both go through query and
 * toRow. Every row is stamped with a random per-install id kept in its own preferences file. Phone
 * numbers are compared only on their trailing digits, so formatting such as spaces or a leading
 * "+" does not matter.
 */
package com.telsarix.crm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone's call log into the rows that the sync and the plugins use.
 */
final class CallLogHelper {

    private static final String PREFS = "telsarix_call_log";
    private static final String KEY_INSTALLATION_ID = "device_installation_id";
    /** A recording belongs to a call whose end lies within this distance of the file's time. */
    private static final long RECORDING_MATCH_WINDOW_MS = 5L * 60L * 1000L;
    /** Calls longer than this are not looked at when matching a recording. */
    private static final long RECORDING_MAX_CALL_MS = 6L * 60L * 60L * 1000L;

    /**
     * The column order here fixes the indexes that toRow reads: 0 id, 1 number, 2 type, 3 date, 4
     * duration, 5 presentation, 6 phone account id.
     */
    private static final String[] PROJECTION = new String[] {
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.NUMBER_PRESENTATION,
        CallLog.Calls.PHONE_ACCOUNT_ID,
    };

    private CallLogHelper() {}

    static boolean hasPermissions(Context context) {
        // Both READ_CALL_LOG and READ_PHONE_STATE must be granted. If either is missing the result
        // is false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Calls that started after sinceMs, newest first, at most limit rows. */
    static List<JSONObject> readRecentCalls(Context context, long sinceMs, int limit) {
        // The comparison is strictly greater, so a call that started exactly at sinceMs is not
        // returned again. With the cursor at 1000, a call at 1000 is skipped and a call at 1001 is
        // returned.
        return query(
            context,
            CallLog.Calls.DATE + " > ?",
            new String[] { String.valueOf(sinceMs) },
            limit);
    }

    /**
     * The call whose end lies nearest the recording's time (within five minutes). A call whose
     * number ends with the guessed digits wins over a nearer one that does not. Null when none.
     */
    static JSONObject findBestCallForRecording(Context context, String phoneGuess, long modifiedMs, long durationHintSec) {
        if (!hasPermissions(context)) {
            return null;
        }
        // The window runs from six hours before the file time to five minutes after it. That
        // covers every call lasting at most six hours whose end could fall within five minutes of
        // the file. The query returns at most 100 rows, newest first.
        List<JSONObject> calls = query(
            context,
            CallLog.Calls.DATE + " > ? AND " + CallLog.Calls.DATE + " <= ?",
            new String[] {
                String.valueOf(modifiedMs - RECORDING_MAX_CALL_MS),
                String.valueOf(modifiedMs + RECORDING_MATCH_WINDOW_MS),
            },
            100);
        // Only the last 10 digits of the guess are compared. An empty guess means no call counts
        // as a phone match.
        String guess = lastDigits(phoneGuess, 10);
        JSONObject best = null;
        boolean bestMatchesPhone = false;
        long bestDistance = Long.MAX_VALUE;
        for (JSONObject call : calls) {
            // A call ends at its start plus its duration in seconds. Example: a start of 1,000,000
            // ms with 60 s gives an end of 1,060,000. A file at 1,100,000 is then 40,000 ms away,
            // inside the 300,000 ms window.
            long endMs = call.optLong("started_ms", 0L) + call.optLong("duration_sec", 0L) * 1000L;
            long distance = Math.abs(endMs - modifiedMs);
            if (distance > RECORDING_MATCH_WINDOW_MS) continue;
            boolean matchesPhone = !guess.isEmpty() && digits(call.optString("phone", "")).endsWith(guess);
            // A call replaces the current best when it is the first candidate, when it matches the
            // phone and the best does not, or when its match status is the same and its end is
            // strictly nearer. A nearer non-matching call therefore never displaces a matching
            // one. On equal distance the call seen first, which started later, is kept.
            if (best == null
                    || (matchesPhone && !bestMatchesPhone)
                    || (matchesPhone == bestMatchesPhone && distance < bestDistance)) {
                best = call;
                bestMatchesPhone = matchesPhone;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** A random id made once per install. */
    static String installationId(Context context) {
        // Uses the application context's private preferences file, apart from the secret store.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALLATION_ID, "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // Written synchronously, so a second call right after gets the same id instead of
            // making a new one.
            prefs.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    /** Only the digits of a phone number. */
    static String digits(String phone) {
        // Everything except the digits 0 to 9 is removed: "(12) 345-678" becomes "12345678". Null
        // gives "".
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** The last count digits of a phone number (all of them when it is shorter). */
    static String lastDigits(String phone, int count) {
        String d = digits(phone);
        // With count 10, the 12 digits "441234567890" give "1234567890". Eight digits come back
        // unchanged.
        return d.length() > count ? d.substring(d.length() - count) : d;
    }

    private static List<JSONObject> query(Context context, String selection, String[] args, int limit) {
        List<JSONObject> out = new ArrayList<>();
        // Read once per query, so every row in one result carries the same id.
        String installationId = installationId(context);
        try (Cursor c = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, PROJECTION, selection, args, CallLog.Calls.DATE + " DESC")) {
            // The resolver can return a null cursor, for example when the provider is unavailable;
            // the result is then empty.
            if (c == null) {
                return out;
            }
            // Stops after limit rows even if the cursor has more.
            while (c.moveToNext() && out.size() < limit) {
                out.add(toRow(context, c, installationId));
            }
        } catch (SecurityException | JSONException e) {
            // Without access, or on a malformed row, the rows read so far are returned.
        }
        return out;
    }

    private static JSONObject toRow(Context context, Cursor c, String installationId) throws JSONException {
        // A null number becomes "", which marks the row private below.
        String number = c.getString(1) == null ? "" : c.getString(1).trim();
        int type = c.getInt(2);
        long startedMs = c.getLong(3);
        long durationSec = c.getLong(4);
        // A missing presentation value counts as allowed.
        int presentation = c.isNull(5) ? CallLog.Calls.PRESENTATION_ALLOWED : c.getInt(5);
        String accountId = c.getString(6);

        JSONObject row = new JSONObject();
        row.put("device_call_id", String.valueOf(c.getLong(0)));
        row.put("device_installation_id", installationId);
        row.put("phone", number);
        // A row is private when it has no number or when the caller's number is restricted.
        row.put("is_private", number.isEmpty() || presentation == CallLog.Calls.PRESENTATION_RESTRICTED);
        // Only the outgoing type is "outbound"; missed, rejected, blocked and voicemail calls
        // count as "inbound".
        row.put("direction", type == CallLog.Calls.OUTGOING_TYPE ? "outbound" : "inbound");
        row.put("call_type", callType(type));
        row.put("duration_sec", durationSec);
        row.put("started_ms", startedMs);
        row.put("started_at", iso(startedMs));
        // The end is the start plus the duration. For a zero-length call such as a missed one, it
        // equals the start.
        row.put("ended_at", iso(startedMs + durationSec * 1000L));
        if (accountId != null && !accountId.trim().isEmpty()) {
            row.put("phone_account_id", accountId.trim());
            // sim_label is added only when SimSlotHelper returns a label; phone_account_id is set
            // either way.
            String label = SimSlotHelper.resolveLabel(context, accountId);
            if (label != null) {
                row.put("sim_label", label);
            }
        }
        return row;
    }

    private static String callType(int type) {
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                return "outgoing";
            case CallLog.Calls.MISSED_TYPE:
                return "missed";
            case CallLog.Calls.REJECTED_TYPE:
                return "rejected";
            case CallLog.Calls.BLOCKED_TYPE:
                return "blocked";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "voicemail";
            default:
                // Incoming calls and any type value not listed above map to "incoming".
                return "incoming";
        }
    }

    private static String iso(long ms) {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and
        // rows are built on several worker threads. The output is UTC to the second, with a
        // literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }
}
