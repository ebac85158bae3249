/*
 * Tests call-log sync end to end under Robolectric: a fake call-log content provider holds the
 * rows, a direct call to the phone-state receiver plays the end of a call, and the Python server
 * from BackendStandIn receives uploads and reports them through its control endpoints. Tests call
 * the plugins through AppHarness.call, read answers with data, and also read the stores directly
 * to check the cursor, queue, pending session and post-call review. Sync runs on background
 * threads, so the helpers join those threads by name or poll with a 15-second limit before any
 * assertion.
 */
package com.telsarix.crm;

import static com.telsarix.crm.AppHarness.data;
import static com.telsarix.crm.AppHarness.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Call-log sync, its backend stand-in and the post-call review. */
@RunWith(RobolectricTestRunner.class)
public class CallSyncTest {

    /**
     * Stored as the sync secret in tests that expect uploads to succeed; the test that passes
     * "wrong" instead gets a 401 from the server.
     */
    private static final String SECRET = "call-sync-secret-demo";
    /**
     * The upload test expects the server to resolve this number to lead 101.
     */
    private static final String ASHA = "+919876543210";
    /**
     * Tests that read the call log grant both; recentCallsFromTheCallLog shows that denying
     * READ_PHONE_STATE alone makes getRecentCalls refuse.
     */
    private static final String[] PERMS = { Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE };

    /** The phone's call log: a small SQLite table behind the "call_log" authority. */
    public static class FakeCallLog extends ContentProvider {
        /**
         * Column names follow CallLog.Calls, so code querying the system URI finds them; only
         * query and insert do work, and delete and update report zero rows.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, cached_number TEXT,"
                    + " type INTEGER, date INTEGER, duration INTEGER, presentation INTEGER, subscription_id TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored; every query runs on the single table with the caller's
            // projection, filter and sort order.
            return db.query("calls", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri, and addCall parses it back out as the call's
            // device id.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private Application app;
    private FakeCallLog callLog;
    /**
     * Wall-clock time taken once per test, so call times and cursors within a test share one
     * reference point.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // A new provider is built for the call_log authority in each test, so no rows carry over
        // from an earlier test.
        callLog = Robolectric.buildContentProvider(FakeCallLog.class).create("call_log").get();
        // The secret store and MainActivity keep statics that outlive one test's application.
        SecureSecretStore.prefs(app).edit().clear().commit();
        // The flag is private and static, so it is written by reflection with null as the target
        // object.
        Field fg = MainActivity.class.getDeclaredField("inForeground");
        fg.setAccessible(true);
        fg.set(null, false);
    }

    /**
     * Inserts one call row and returns its id. A null presentation becomes PRESENTATION_ALLOWED,
     * and sim is stored as subscription_id text, possibly null. startedMs is in epoch ms and
     * durationSec in seconds, so a row at t lasting 65 s covers t to t + 65 000 ms.
     */
    private long addCall(String number, int type, long startedMs, int durationSec, Integer presentation, String sim) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("type", type);
        v.put("date", startedMs);
        v.put("duration", durationSec);
        v.put("presentation", presentation == null ? CallLog.Calls.PRESENTATION_ALLOWED : presentation);
        v.put("subscription_id", sim);
        return Long.parseLong(callLog.insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
    }

    /**
     * The condition is checked before the first sleep, so a true condition returns at once; after
     * that it is polled every 50 ms, and the assertion fails with "timed out" once 15 s have
     * passed.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /** Waits for the sync worker threads that the receiver or the app started. */
    private static void joinSyncThreads() throws Exception {
        // Every live thread is matched by name prefix; join returns at once for threads that have
        // finished, waits at most 15 s for each, and does not see threads started after this scan.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("gb-call-sync-idle") || t.getName().startsWith("gb-call-sync-ready")) {
                t.join(15_000);
            }
        }
    }

    /**
     * Builds the broadcast sent on a phone-state change and hands it straight to a new receiver
     * instance, with no broadcast delivery in between.
     */
    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        new CallPhoneStateReceiver().onReceive(app, intent);
    }

    private void endCall() throws Exception {
        // A call ends as OFFHOOK followed by IDLE; joining the sync threads afterwards settles the
        // stores and the server before tests assert on them.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        joinSyncThreads();
    }

    private Notification postCallNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The post-call notification is looked up by id 77003; the result is null when none was
        // posted, which promptsTurnedOffStoreNoReview relies on.
        return shadowOf(nm).getNotification(77003);
    }

    private static JSONObject standInCalls() {
        // The server's control endpoint reports what it stored, with "calls" and "sessions" arrays
        // as the tests read them.
        return BackendStandIn.request("GET", "/__control/call-sync", null);
    }

    @Test
    public void settingsStatusQueueAndPendingSession() throws Exception {
        MainActivity activity = AppHarness.start();
        // api_base is passed with a trailing slash, and the stored value checked below comes back
        // without it.
        JSONObject set = data(AppHarness.call(activity, "CallBackgroundSync", "updateSettings",
                opts("sync_mode", "all_work", "call_sync_secret", "s1", "api_base", "http://127.0.0.1:9/",
                        "last_sync_ms", 1712345678901L)));
        assertTrue(set.getBoolean("ok"));
        assertTrue(set.getBoolean("ready"));
        assertEquals("http://127.0.0.1:9", CallBackgroundSyncStore.apiBase(app));
        // An error written directly to the store appears in getStatus as last_sync_error.
        CallBackgroundSyncStore.writeLastError(app, "HTTP 500: boom");
        JSONObject status = data(AppHarness.call(activity, "CallBackgroundSync", "getStatus", null));
        assertTrue(status.getBoolean("ready"));
        assertEquals("all_work", status.getString("sync_mode"));
        assertEquals(1712345678901L, status.getLong("last_sync_ms"));
        assertEquals(0, status.getInt("queue_pending"));
        // No permissions are granted in this test, so permissions_granted is false even though
        // ready is true.
        assertFalse(status.getBoolean("permissions_granted"));
        assertEquals("HTTP 500: boom", status.getString("last_sync_error"));

        // An omitted last_sync_ms keeps the cursor and reset_cursor clears it; "off" makes sync not ready.
        set = data(AppHarness.call(activity, "CallBackgroundSync", "updateSettings", opts("sync_mode", "off")));
        assertFalse(set.getBoolean("ready"));
        assertEquals(1712345678901L, CallBackgroundSyncStore.lastSyncMs(app));
        assertEquals("s1", CallBackgroundSyncStore.callSyncSecret(app));
        AppHarness.call(activity, "CallBackgroundSync", "updateSettings", opts("sync_mode", "off", "reset_cursor", true));
        assertEquals(0L, CallBackgroundSyncStore.lastSyncMs(app));

        // The same row is enqueued twice but counts as one pending entry.
        JSONObject row = new JSONObject().put("device_call_id", "7").put("started_ms", 5L);
        CallSyncQueueDb.get(app).enqueue(row);
        CallSyncQueueDb.get(app).enqueue(row);
        // The cursor is set to 99 so the status after resetQueue shows that it also sets
        // last_sync_ms back to 0.
        CallBackgroundSyncStore.writeLastSyncMs(app, 99L);
        assertEquals(1, data(AppHarness.call(activity, "CallBackgroundSync", "getStatus", null)).getInt("queue_pending"));
        assertTrue(data(AppHarness.call(activity, "CallBackgroundSync", "resetQueue", null)).getBoolean("ok"));
        status = data(AppHarness.call(activity, "CallBackgroundSync", "getStatus", null));
        assertEquals(0, status.getInt("queue_pending"));
        assertEquals(0L, status.getLong("last_sync_ms"));

        // Without a phone and started_ms the session is refused and nothing is stored.
        assertFalse(data(AppHarness.call(activity, "CallBackgroundSync", "setPendingCrmSession",
                opts("call_log_id", 12))).getBoolean("ok"));
        assertNull(CrmPendingSessionStore.read(app));
        // The phone is passed with spaces around it and is read back trimmed.
        assertTrue(data(AppHarness.call(activity, "CallBackgroundSync", "setPendingCrmSession",
                opts("call_log_id", 12, "phone", " " + ASHA + " ", "started_ms", 1712345000000L))).getBoolean("ok"));
        CrmPendingSessionStore.Session session = CrmPendingSessionStore.read(app);
        assertEquals(12, session.callLogId);
        assertEquals(ASHA, session.phone);
        assertEquals(1712345000000L, session.startedMs);
        assertTrue(data(AppHarness.call(activity, "CallBackgroundSync", "clearPendingCrmSession", null)).getBoolean("ok"));
        assertNull(CrmPendingSessionStore.read(app));
    }

    @Test
    public void recentCallsFromTheCallLog() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        // Only subscription 2 is active and has a display name, so the call on SIM "2" gets a
        // sim_label while the call on "9" has only phone_account_id.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Work SIM").buildSubscriptionInfo());
        // t0 is 1 700 000 000 000 ms; the calls start at t0, t0 + 60 s and t0 + 120 s, and the
        // answer lists them newest first, so index 0 is the rejected call.
        long t0 = 1_700_000_000_000L;
        long outId = addCall(ASHA, CallLog.Calls.OUTGOING_TYPE, t0, 65, null, "2");
        // An empty number with PRESENTATION_RESTRICTED is the hidden caller, which comes back
        // flagged is_private.
        addCall("", CallLog.Calls.MISSED_TYPE, t0 + 60_000, 0, CallLog.Calls.PRESENTATION_RESTRICTED, null);
        addCall("+919988776655", CallLog.Calls.REJECTED_TYPE, t0 + 120_000, 0, null, "9");
        MainActivity activity = AppHarness.start();

        // since_ms one second before t0 takes in all three rows.
        JSONArray calls = data(AppHarness.call(activity, "CallLogSync", "getRecentCalls",
                opts("since_ms", t0 - 1000, "limit", 200))).getJSONArray("calls");
        assertEquals(3, calls.length());
        JSONObject rejected = calls.getJSONObject(0);
        assertEquals("rejected", rejected.getString("call_type"));
        assertEquals("inbound", rejected.getString("direction"));
        // phone_account_id is the raw subscription_id text from the row.
        assertEquals("9", rejected.getString("phone_account_id"));
        assertFalse(rejected.has("sim_label"));
        JSONObject hidden = calls.getJSONObject(1);
        assertTrue(hidden.getBoolean("is_private"));
        assertEquals("missed", hidden.getString("call_type"));
        JSONObject out = calls.getJSONObject(2);
        assertEquals(String.valueOf(outId), out.getString("device_call_id"));
        assertEquals(ASHA, out.getString("phone"));
        assertFalse(out.has("is_private"));
        assertEquals("outbound", out.getString("direction"));
        assertEquals("outgoing", out.getString("call_type"));
        assertEquals(65, out.getInt("duration_sec"));
        // started_at is t0 in UTC ISO-8601 to the second, and ended_at is 65 s later, which is
        // duration_sec added.
        assertEquals("2023-11-14T22:13:20Z", out.getString("started_at"));
        assertEquals("2023-11-14T22:14:25Z", out.getString("ended_at"));
        assertEquals("Work SIM", out.getString("sim_label"));
        // Every row carries the same non-empty installation id.
        assertEquals(hidden.getString("device_installation_id"), out.getString("device_installation_id"));
        assertFalse(out.getString("device_installation_id").isEmpty());

        // since_ms t0 + 30 s leaves the missed and rejected calls in range, and with limit 0 the
        // test expects only the newest one, the rejected call.
        calls = data(AppHarness.call(activity, "CallLogSync", "getRecentCalls",
                opts("since_ms", t0 + 30_000, "limit", 0))).getJSONArray("calls");
        assertEquals(1, calls.length());
        assertEquals("rejected", calls.getJSONObject(0).getString("call_type"));

        // Both permissions were granted at the start, so the request answers granted.
        assertTrue(data(AppHarness.call(activity, "CallLogSync", "requestPermissions", null)).getBoolean("granted"));
        // Only READ_PHONE_STATE is revoked while READ_CALL_LOG stays granted, and that is enough
        // for the call to fail with the call-log message.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        JSONObject refused = AppHarness.call(activity, "CallLogSync", "getRecentCalls", null);
        assertFalse(refused.getBoolean("success"));
        assertEquals("Call log permission not granted", refused.getJSONObject("error").getString("message"));
    }

    @Test
    public void endedCallIsUploadedAndReportedBackForReview() throws Exception {
        String base = BackendStandIn.start();
        shadowOf(app).grantPermissions(PERMS);
        // Mode all_work, the secret and the server URL are stored with the cursor one hour back,
        // so only calls after now minus 1 h count as new.
        CallBackgroundSyncStore.update(app, "all_work", null, SECRET, base, now - 3_600_000L);
        // This call starts two hours back, before the cursor, so it is not uploaded and the server
        // ends up with one call.
        addCall(ASHA, CallLog.Calls.OUTGOING_TYPE, now - 7_200_000L, 30, null, null);
        // Truncating to whole seconds and subtracting 119 500 ms puts the start half a second into
        // a second; for example, now = 1 000 000 123 gives 999 880 500.
        long callStart = now / 1000 * 1000 - 119_500L; // the session starts in the call's second
        long callId = addCall(ASHA, CallLog.Calls.OUTGOING_TYPE, callStart, 60, null, null);
        // The pending session uses CRM call 321 and the number without a country code and with a
        // space; the assertions below show it is still linked to this device call.
        CrmPendingSessionStore.write(app, 321, "98765 43210", callStart);

        endCall();

        // The cursor moves to the start time of the newest uploaded call, not to now.
        assertEquals(callStart, CallBackgroundSyncStore.lastSyncMs(app));
        assertEquals(0, CallSyncQueueDb.get(app).pendingCount());
        // An empty last error marks a sync run that succeeded.
        assertEquals("", CallBackgroundSyncStore.lastError(app));
        JSONArray stored = standInCalls().getJSONArray("calls");
        assertEquals(1, stored.length());
        assertEquals(String.valueOf(callId), stored.getJSONObject(0).getString("device_call_id"));
        assertEquals(321, stored.getJSONObject(0).getInt("crm_call_id"));

        // The stored review names CRM call 321 and the lead the server resolved; fromDeviceSync is
        // absent here, while the test without a pending session finds it true.
        JSONObject review = new JSONObject(CallPostCallReviewStore.read(app));
        assertEquals(321, review.getInt("callLogId"));
        assertEquals("lead", review.getString("entityType"));
        assertEquals(101, review.getInt("entityId"));
        assertFalse(review.has("fromDeviceSync"));
        Notification n = postCallNotification();
        assertEquals("Log call: Asha Verma", n.extras.getString(Notification.EXTRA_TITLE));

        // The finalizer reports the session with its device call a moment later, then drops it.
        await(() -> CrmPendingSessionStore.read(app) == null);
        // The session was removed after joinSyncThreads had already returned, which is why await
        // polled for it instead of assuming it.
        JSONObject linked = standInCalls().getJSONArray("sessions").getJSONObject(0);
        assertEquals(321, linked.getInt("call_log_id"));
        assertEquals(String.valueOf(callId), linked.getString("device_call_id"));

        // A second IDLE without a call in between does not sync again.
        addCall(ASHA, CallLog.Calls.INCOMING_TYPE, now - 10_000L, 5, null, null);
        // The incoming call just added lies between the cursor and now, so any sync would upload
        // it; the unchanged cursor and call count show that no sync ran.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        joinSyncThreads();
        assertEquals(callStart, CallBackgroundSyncStore.lastSyncMs(app));
        assertEquals(1, standInCalls().getJSONArray("calls").length());
    }

    @Test
    public void wrongSecretKeepsCallsQueuedAndStatusShowsError() throws Exception {
        String base = BackendStandIn.start();
        shadowOf(app).grantPermissions(PERMS);
        addCall(ASHA, CallLog.Calls.INCOMING_TYPE, now - 60_000L, 20, null, null);
        MainActivity activity = AppHarness.start();
        // Settings go through the plugin with no sync_mode passed and the cursor ten minutes back,
        // so the call one minute ago is new and still gets sent.
        data(AppHarness.call(activity, "CallBackgroundSync", "updateSettings",
                opts("call_sync_secret", "wrong", "api_base", base, "last_sync_ms", now - 600_000L)));

        endCall();

        JSONObject status = data(AppHarness.call(activity, "CallBackgroundSync", "getStatus", null));
        // The refused call stays queued for a later try, and the error holds the server's status
        // and message.
        assertEquals(1, status.getInt("queue_pending"));
        assertEquals("HTTP 401: Invalid call sync secret", status.getString("last_sync_error"));
        assertEquals(0, standInCalls().getJSONArray("calls").length());
        // No upload succeeded, so no review was stored.
        assertEquals("", CallPostCallReviewStore.read(app));
    }

    @Test
    public void tappingThePostCallNotificationPushesTheReviewIntoThePage() throws Exception {
        String base = BackendStandIn.start();
        shadowOf(app).grantPermissions(PERMS);
        CallBackgroundSyncStore.update(app, "all_work", null, SECRET, base, now - 600_000L);
        // A number with spaces and country code that the server resolves to a client; with no
        // pending session the review is flagged fromDeviceSync.
        addCall("+91 99887 76655", CallLog.Calls.INCOMING_TYPE, now - 60_000L, 40, null, null);
        endCall();
        JSONObject stored = new JSONObject(CallPostCallReviewStore.read(app));
        assertEquals("client", stored.getString("entityType"));
        assertTrue(stored.getBoolean("fromDeviceSync"));

        // Robolectric keeps the intent a PendingIntent wraps, which is the intent a tap would
        // deliver.
        Intent tap = shadowOf(postCallNotification().contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("open_post_call", false));
        // The activity starts with the tapped intent, and AppHarness.idle(900) runs before the
        // last evaluated script is read.
        MainActivity activity = AppHarness.start(tap);
        AppHarness.idle(900);
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The script must store the review under the gb_pending_device_call_review key and name
        // both page elements; the message argument prints the whole script when the check fails.
        assertTrue(js, js.contains("'gb_pending_device_call_review'") && js.contains("Kavya Stores"));
        assertTrue(js.contains("gb-device-call-review") && js.contains("gb-post-call-prompt"));
        // Once pushed into the page, the review is removed from the store.
        assertEquals("", CallPostCallReviewStore.read(app));
    }

    @Test
    public void promptsTurnedOffStoreNoReview() throws Exception {
        String base = BackendStandIn.start();
        shadowOf(app).grantPermissions(PERMS);
        // Prompts are turned off before the call ends: the upload still happens, but no review or
        // notification follows.
        CallPostCallReviewStore.setPromptEnabled(app, false);
        CallBackgroundSyncStore.update(app, "all_work", null, SECRET, base, now - 600_000L);
        addCall(ASHA, CallLog.Calls.INCOMING_TYPE, now - 60_000L, 40, null, null);
        endCall();
        assertEquals(1, standInCalls().getJSONArray("calls").length());
        assertEquals("", CallPostCallReviewStore.read(app));
        assertNull(postCallNotification());
    }

    /**
     * Writes a small file whose content is its own name and sets its modified time, which the
     * tests use as the recording time; the assertion fails if the timestamp cannot be set.
     */
    private static File audio(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes("UTF-8"));
        }
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /** Sends a plugin call without waiting for its answer; AppHarness.call collects it later. */
    private static AppHarness.RecordingMessageHandler handler(MainActivity activity) throws Exception {
        // msgHandler is private in Bridge; the cast expects AppHarness to have installed a
        // RecordingMessageHandler there and fails otherwise.
        Field f = com.getcapacitor.Bridge.class.getDeclaredField("msgHandler");
        f.setAccessible(true);
        return (AppHarness.RecordingMessageHandler) f.get(activity.getBridge());
    }

    /**
     * Posts a raw bridge message for pickRecordingFolder, waits for the document-tree picker to be
     * started, feeds it resultCode and data, then waits for the answer recorded under the callback
     * id. That id includes resultCode, so RESULT_OK (-1) and RESULT_CANCELED (0) give "pick-1" and
     * "pick0" and never clash.
     */
    private static JSONObject pickFolder(MainActivity activity, int resultCode, Intent data) throws Exception {
        AppHarness.RecordingMessageHandler h = handler(activity);
        JSObject message = opts("type", "message", "callbackId", "pick" + resultCode, "pluginId", "CallRecordingSync",
                "methodName", "pickRecordingFolder", "options", new JSObject());
        h.postMessage(message.toString());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The plugin call runs asynchronously, so each poll idles the main looper until the picker
        // intent appears.
        await(() -> {
            AppHarness.idle(0);
            started[0] = shadowOf(activity).getNextStartedActivityForResult();
            return started[0] != null;
        });
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started[0].intent.getAction());
        // receiveResult sends the result back through the activity, as the picker would.
        shadowOf(activity).receiveResult(started[0].intent, resultCode, data);
        await(() -> {
            AppHarness.idle(0);
            return h.answers.containsKey("pick" + resultCode);
        });
        // Removing the answer lets the same callback id be used again.
        return h.answers.remove("pick" + resultCode);
    }

    @Test
    public void recordingsAreScannedMatchedToCallsAndCopied() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        // Recordings/Call under Robolectric's external storage is reported as the configured
        // folder with no pick, and probeKnownFolders finds it.
        File root = Environment.getExternalStorageDirectory();
        File known = new File(root, "Recordings/Call");
        long t = now - 600_000L;
        // Four files: one with a number and 45s in its name, one with no number, one two days old
        // and a text file; the probe counts all four, while the one-hour scan keeps only the two
        // recent audio files.
        File named = audio(known, "call_9876543210_45s.m4a", t);
        audio(known, "recording_0001.mp3", t - 300_000L);
        audio(known, "old.amr", now - 2 * 86_400_000L);
        audio(known, "notes.txt", t);
        // The first call ends at t - 30 s and the second, from another number, ends exactly at t,
        // so the second is nearer in time to the named file; the third ends at t - 330 s.
        long ashaId = addCall(ASHA, CallLog.Calls.OUTGOING_TYPE, t - 130_000L, 100, null, null);
        addCall("+919988776655", CallLog.Calls.INCOMING_TYPE, t - 50_000L, 50, null, null);
        long rohanId = addCall("+919123456780", CallLog.Calls.INCOMING_TYPE, t - 400_000L, 70, null, null);
        MainActivity activity = AppHarness.start();

        JSONObject folder = data(AppHarness.call(activity, "CallRecordingSync", "getRecordingFolder", null));
        assertTrue(folder.getBoolean("configured"));
        assertEquals(Uri.fromFile(known).toString(), folder.getString("uri"));
        JSONArray probed = data(AppHarness.call(activity, "CallRecordingSync", "probeKnownFolders", null))
                .getJSONArray("folders");
        assertEquals(1, probed.length());
        assertEquals(4, probed.getJSONObject(0).getInt("file_count"));

        JSONArray recs = data(AppHarness.call(activity, "CallRecordingSync", "scanRecordings",
                opts("since_ms", now - 3_600_000L, "limit", 10))).getJSONArray("recordings");
        assertEquals(2, recs.length());
        for (int i = 0; i < recs.length(); i++) {
            JSONObject rec = recs.getJSONObject(i);
            if (rec.getString("name").equals(named.getName())) {
                // The call whose number matches the name wins over a nearer call from another number.
                assertEquals("9876543210", rec.getString("phone_guess"));
                // 45 is read from the "45s" in the file name, not taken from the call's 100 s.
                assertEquals(45, rec.getInt("duration_guess_sec"));
                assertEquals(String.valueOf(ashaId), rec.getString("device_call_id"));
            } else {
                assertEquals("+919123456780", rec.getString("phone_guess"));
                assertEquals(70, rec.getInt("duration_guess_sec"));
                assertEquals(String.valueOf(rohanId), rec.getString("device_call_id"));
                assertEquals("inbound", rec.getString("direction"));
            }
        }
        // limit 1 caps the same scan at one recording.
        assertEquals(1, data(AppHarness.call(activity, "CallRecordingSync", "scanRecordings",
                opts("since_ms", now - 3_600_000L, "limit", 1))).getJSONArray("recordings").length());

        // The cached copy holds the original bytes, which are checked against the name written
        // into the file.
        JSONObject copy = data(AppHarness.call(activity, "CallRecordingSync", "prepareRecordingUpload",
                opts("uri", Uri.fromFile(named).toString())));
        assertEquals(named.getName(), Files.readString(new File(copy.getString("cache_file")).toPath()));
        // A file outside the configured folder is refused even though its name contains a known
        // number.
        File outside = audio(new File(root, "Other"), "x_9876543210.m4a", t);
        JSONObject refused = AppHarness.call(activity, "CallRecordingSync", "prepareRecordingUpload",
                opts("uri", Uri.fromFile(outside).toString()));
        assertEquals("Recording not in folder", refused.getJSONObject("error").getString("message"));

        // Cancelling the picker answers with an error instead of a folder.
        JSONObject cancelled = pickFolder(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Folder not selected", cancelled.getJSONObject("error").getString("message"));
        File picked = new File(root, "Picked");
        audio(picked, "p_9123456780.wav", t);
        // The picked folder is passed as a file URI; both the answer and getRecordingFolder then
        // report it.
        JSONObject chosen = pickFolder(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked).toString(), data(chosen).getString("uri"));
        assertEquals(Uri.fromFile(picked).toString(),
                data(AppHarness.call(activity, "CallRecordingSync", "getRecordingFolder", null)).getString("uri"));
        // The scan now covers only the picked folder, so its one file comes back and the
        // Recordings/Call files do not; no limit is passed.
        recs = data(AppHarness.call(activity, "CallRecordingSync", "scanRecordings",
                opts("since_ms", now - 3_600_000L))).getJSONArray("recordings");
        assertEquals(1, recs.length());
        assertEquals("p_9123456780.wav", recs.getJSONObject(0).getString("name"));
        assertNotNull(data(AppHarness.call(activity, "CallRecordingSync", "prepareRecordingUpload",
                opts("uri", recs.getJSONObject(0).getString("uri")))).getString("cache_file"));
    }
}
