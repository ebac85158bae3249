/*
 * Drives CallPhoneStateReceiver with phone-state broadcasts built by stateIntent, then checks what
 * it launches and posts. Each ring starts IncomingCallActivity, and nextLaunch hands that launch
 * intent to a Robolectric overlay. CRM lookups go to BackendStandIn only once
 * CallBackgroundSyncStore holds enough settings. They run off the main thread, so waitFor idles
 * the main looper until the title changes. assertShown checks the overlay's three text views and
 * the first posted notification together, so both must show the same caller. A number missing from
 * the broadcast is taken from the screening service or from CallLogProvider, an in-memory call
 * log.
 */
package com.telsarix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CallDetailsBuilder;

/** Caller ID on a ringing phone, through CallPhoneStateReceiver as the system calls it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Notifications are counted through Robolectric's shadow of this manager; cancelled ones leave
     * the count, which several checks expect to reach zero.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void ringingShowsPlaceholderThenTheLookedUpCaller() {
        // start returns the backend base URL, and only that URL is stored here. The first ring
        // therefore has a server but no other sync settings, and the overlay must keep its
        // placeholder text.
        String backend = BackendStandIn.start();
        CallBackgroundSyncStore.update(app, null, null, null, backend, null);
        ring("+91 99887 76655");
        // getNextStartedActivity removes the intent from the started-activity queue, so later
        // calls see only later launches.
        Intent launch = nextLaunch();
        assertEquals("Incoming call…", launch.getStringExtra("title"));
        ActivityController<IncomingCallActivity> overlay =
            Robolectric.buildActivity(IncomingCallActivity.class, launch).setup();
        // Card color while the caller is unknown. Below, a CRM match must change it, and an
        // unmatched number must bring this same color back.
        int unknownColor = cardColor(overlay.get());
        // Sync not ready: no lookup runs (given time to), the placeholder stays.
        waitFor(overlay.get(), "-", 300);
        assertShown(overlay.get(), "Incoming call…", "Looking up CRM contact…", "+91 99887 76655");

        // With these settings also stored, a ring runs the lookup, and the same number now
        // resolves to the contact.
        CallBackgroundSyncStore.update(app, "all_work", null, "call-sync-secret-demo", null, null);
        ring("+91 99887 76655");
        // The new launch is delivered through newIntent to the overlay already open, so that one
        // activity must refresh its views.
        overlay.newIntent(nextLaunch());
        waitFor(overlay.get(), "Kavya Stores", 10_000);
        assertShown(overlay.get(), "Kavya Stores", "Incoming client call", "+91 99887 76655");
        assertNotEquals(unknownColor, cardColor(overlay.get()));

        // A number BackendStandIn has no contact for; the overlay shows "Unknown caller" with the
        // lead hint.
        ring("+1 555 0100");
        overlay.newIntent(nextLaunch());
        waitFor(overlay.get(), "Unknown caller", 10_000);
        assertShown(overlay.get(), "Unknown caller", "Add as lead after call", "+1 555 0100");
        assertEquals(unknownColor, cardColor(overlay.get()));

        // The call ends before the lookup answers: the late answer shows no notice again.
        ring("+91 99887 76655");
        // Idle arrives straight after the ring, while the lookup thread has not yet answered.
        new CallPhoneStateReceiver().onReceive(app, stateIntent(TelephonyManager.EXTRA_STATE_IDLE, null));
        long end = System.currentTimeMillis() + 2_000;
        // The loop polls for 2 s in 10 ms steps and checks after every step, so the count must
        // stay zero throughout, not just at the end.
        while (System.currentTimeMillis() < end) {
            AppHarness.idle(10);
            assertEquals(0, shadowOf(notifications).size());
        }
    }

    @Test
    public void offhookAndIdleCloseTheOverlayAndCancelTheNotification() {
        // The same ring-then-state sequence runs once for OFFHOOK and once for IDLE. The state is
        // the assert message, so a failure names the one that broke.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            ring("+91 98765 43210");
            IncomingCallActivity overlay = Robolectric.buildActivity(IncomingCallActivity.class, nextLaunch()).setup().get();
            // Each ring posts exactly one notification next to the overlay.
            assertEquals(1, shadowOf(notifications).size());

            new CallPhoneStateReceiver().onReceive(app, stateIntent(state, null));

            assertTrue(state, overlay.isFinishing());
            assertEquals(state, 0, shadowOf(notifications).size());
        }
    }

    @Test
    public void ringWithoutNumberTakesScreenedNumberThenCallLogElseNothing() {
        // Both permissions are granted before any ring, so call-log reads are permitted in this
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        CallLogProvider log = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // The only row is an incoming call 50 s old; the ring below launches nothing and posts
        // nothing for it.
        log.add("+15550101", null, CallLog.Calls.INCOMING_TYPE, 50_000);
        ring(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());

        // Three newer rows follow: an outgoing call 2 s ago, an incoming call 30 s ago, and a
        // missed call 10 s ago with an empty number but a cached normalized number. The launch
        // carries +15550104. So the outgoing row is passed over, the newest incoming-or-missed row
        // wins, and an empty number falls back to the cached one.
        log.add("+15550102", null, CallLog.Calls.OUTGOING_TYPE, 2_000);
        log.add("+15550103", null, CallLog.Calls.INCOMING_TYPE, 30_000);
        log.add("", "+15550104", CallLog.Calls.MISSED_TYPE, 10_000);
        ring(null);
        assertEquals("+15550104", nextLaunch().getStringExtra("phone"));

        // Screening an incoming call gives the service a number, and the next number-less ring
        // uses it ahead of the call-log rows above.
        IncomingCallScreeningService screening = Robolectric.setupService(IncomingCallScreeningService.class);
        screening.onScreenCall(CallDetailsBuilder.newBuilder()
            .setHandle(Uri.parse("tel:+15550199"))
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .build());
        // The service must also respond to the screening request, not only note the number.
        assertTrue(shadowOf(screening).getLastRespondToCallInput().isPresent());
        ring(null);
        assertEquals("+15550199", nextLaunch().getStringExtra("phone"));
    }

    @Test
    public void openInCrmButtonOpensTheCallLogsPageForTheNumber() {
        ring("+91 98765 43210");
        IncomingCallActivity overlay = Robolectric.buildActivity(IncomingCallActivity.class, nextLaunch()).setup().get();

        overlay.findViewById(R.id.incomingCallOpenCrm).performClick();

        // The button starts MainActivity and finishes the overlay. MainActivity then loads
        // call-logs with the number form-encoded as q: "+91 98765 43210" becomes
        // %2B91+98765+43210, with "+" as %2B and each space as "+".
        Intent open = shadowOf(overlay).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(overlay.isFinishing());
        MainActivity main = AppHarness.start(open);
        // Runs the main looper so MainActivity can load its page before the URL is read.
        AppHarness.idle(700);
        assertEquals("https://crm-portal.example/app/call-logs?q=%2B91+98765+43210",
            shadowOf(main.getBridgeWebView()).getLastLoadedUrl());
    }

    private void ring(String number) {
        new CallPhoneStateReceiver().onReceive(app, stateIntent(TelephonyManager.EXTRA_STATE_RINGING, number));
    }

    private static Intent stateIntent(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // When number is null the extra is left out entirely, not set to null, which gives a
        // broadcast that carries no number.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    private Intent nextLaunch() {
        Intent launch = shadowOf(app).getNextStartedActivity();
        // Fails unless the next launch is the overlay; if nothing was launched, the next line has
        // no intent to read.
        assertEquals(IncomingCallActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    /** Runs the main looper until the overlay shows the title (the lookup runs on its own thread). */
    private static void waitFor(IncomingCallActivity overlay, String title, long maxMs) {
        // The deadline is kept in nanoseconds. The loop returns quietly on timeout, and the assert
        // that follows reports the mismatch. With title "-" it never matches, so it simply idles
        // the full 300 ms.
        long end = System.nanoTime() + maxMs * 1_000_000L;
        while (System.nanoTime() < end && !title.equals(text(overlay, R.id.incomingCallTitle))) {
            AppHarness.idle(10);
        }
    }

    private void assertShown(IncomingCallActivity overlay, String title, String subtitle, String phone) {
        assertEquals(title, text(overlay, R.id.incomingCallTitle));
        assertEquals(subtitle, text(overlay, R.id.incomingCallSubtitle));
        assertEquals(phone, text(overlay, R.id.incomingCallPhone));
        // Only the first notification is read, so each case relies on a single notification for
        // the call shown.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(subtitle + " · " + phone, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    private static String text(IncomingCallActivity overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private static int cardColor(IncomingCallActivity overlay) {
        // The card background is read as a GradientDrawable, and getDefaultColor gives its solid
        // color for comparison.
        return ((GradientDrawable) overlay.findViewById(R.id.incomingCallCard).getBackground()).getColor().getDefaultColor();
    }

    /** The phone's call log as an SQLite table, queried with the caller's own selection and order. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, new for each provider instance.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Column names equal the CallLog.Calls constants used in add, so selections and orders
            // written against CallLog.Calls run unchanged.
            db.execSQL("CREATE TABLE calls (number TEXT, normalized_number TEXT, type INTEGER, date INTEGER)");
            return true;
        }

        void add(String number, String cachedNumber, int type, long agoMs) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, number);
            row.put(CallLog.Calls.CACHED_NORMALIZED_NUMBER, cachedNumber);
            row.put(CallLog.Calls.TYPE, type);
            // DATE is now minus agoMs, so each row's age is measured from the moment it is added.
            row.put(CallLog.Calls.DATE, System.currentTimeMillis() - agoMs);
            db.insert("calls", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored; projection, selection, args and order go straight to SQLite, so
            // the caller's own query decides which row comes back.
            return db.query("calls", projection, selection, args, null, null, order);
        }

        /**
         * Type and write calls go unused by these tests and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
