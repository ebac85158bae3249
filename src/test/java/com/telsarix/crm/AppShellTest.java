/*
 * Drives MainActivity and the shell's plugins under Robolectric the way the host system and the
 * page would. Tests start or re-deliver intents through AppHarness, call plugins through the
 * bridge's message handler, invoke the WebView clients directly, and advance the main looper clock
 * to cross the activity's delays. Every test starts its own activity after setWallClock has pinned
 * the clock, so each asserted window, such as a load between 600 and 700 ms, is measured on looper
 * time. Permission dialogs are answered by answerPermissionDialog, which callAnswering repeats
 * until the bridge replies. Assertions read back what the shadows recorded: loaded URLs, evaluated
 * scripts, started intents and requested permissions.
 */
package com.telsarix.crm;

import static com.telsarix.crm.AppHarness.data;
import static com.telsarix.crm.AppHarness.error;
import static com.telsarix.crm.AppHarness.opts;
import static com.telsarix.crm.AppHarness.webRequest;
import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's jobs and the plugins of the app shell, as the host and the page use them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telsarix.crm") // the app's System.currentTimeMillis follows the looper clock
public class AppShellTest {

    /**
     * The origin the tests treat as the app's own. Its /app and /login paths stay in the WebView,
     * while its file, /saas/billing, /crm and /api paths are handed out, as the link routing test
     * asserts.
     */
    private static final String APP = "https://crm-portal.example";
    /**
     * Both scripts are compared for exact equality with the last evaluated script, so any change
     * to the event text in MainActivity has to be mirrored here.
     */
    private static final String FOREGROUND_JS = "window.dispatchEvent(new Event('gb-app-foreground'));";
    private static final String RESUMED_JS = "window.dispatchEvent(new Event('gb-native-app-resumed'));";

    @Before
    public void setWallClock() {
        // The config makes the app's currentTimeMillis follow the looper clock, so this fixed
        // start gives every test the same base. The resume throttle and the five-minute chat
        // freshness below count forward from it.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
    }

    /**
     * The bridge's WebView, the one MainActivity loads pages into. Its shadow records those loads
     * and the scripts evaluated on it.
     */
    private static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    /**
     * The recorded last URL and last script are what the activity asked the WebView to do; no real
     * page renders here.
     */
    private static ShadowWebView sw(MainActivity a) {
        return shadowOf(web(a));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Pausing and then resuming the same controller runs onResume again on the same activity, as
     * when the user comes back from another app. This is how the resume-time work is triggered:
     * reloading the last good page, the foreground event and the permission flow.
     */
    private static void resumeAgain() {
        AppHarness.controller().pause().resume();
    }

    /** AppHarness.call, but answering each permission dialog that the call opens with `result`. */
    private static JSONObject callAnswering(MainActivity a, String plugin, String method, JSObject options, int result)
        throws Exception {
        // The first AppHarness.call swaps the bridge's msgHandler for a RecordingMessageHandler.
        // The reflective read below only works after that swap has happened.
        AppHarness.call(a, "IncomingCall", "stopListening", null); // puts the harness's handler in place
        Field field = Bridge.class.getDeclaredField("msgHandler");
        field.setAccessible(true);
        AppHarness.RecordingMessageHandler handler = (AppHarness.RecordingMessageHandler) field.get(a.getBridge());
        // The fixed callback id "answering" means only one callAnswering can be waiting at a time.
        // A second one would share the same slot in answers.
        handler.postMessage(opts("type", "message", "callbackId", "answering", "pluginId", plugin,
            "methodName", method, "options", options != null ? options : new JSObject()).toString());
        // Each round runs the looper work that is due and then checks for the bridge's reply. If
        // there is none, it answers any open permission dialog. Each round sleeps 10 ms of real
        // time, so the loop gives up only after at least ten seconds.
        for (int i = 0; i < 1000; i++) {
            AppHarness.idle(0);
            JSONObject answer = handler.answers.remove("answering");
            if (answer != null) return answer;
            // After a dialog is answered, 350 ms of looper time lets the activity's next step fall
            // due, such as asking the next permission batch. The automatic flow test uses the same
            // gap.
            if (answerPermissionDialog(a, result) != null) AppHarness.idle(350);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from " + plugin + "." + method);
    }

    /**
     * Answers the open permission dialog as the system does, as the result of the activity that it
     * started, granting its permissions first when `result` grants; returns the names it asked for.
     */
    private static String[] answerPermissionDialog(MainActivity a, int result) {
        // getNextStartedActivityForResult removes the entry it returns, so each dialog is seen and
        // answered once.
        ShadowActivity.IntentForResult dialog = shadowOf(a).getNextStartedActivityForResult();
        // Any other activity started for a result is consumed here as well and then ignored.
        if (dialog == null || !"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            return null;
        }
        String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every requested name gets the same result; this helper never grants part of a batch.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Granting before delivering the result means the activity's callback already sees the
        // permissions when it checks them. A denial revokes nothing, so permissions granted
        // earlier stay granted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(names);
        // The reply carries back the requested names together with one result per name, in the
        // extras this request used.
        shadowOf(a).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    @Test
    public void deepIntentsLoadAppPagesAfterTheirDelayAndIgnoreTheRest() {
        // The padding around the URL shows that the open_url extra is trimmed before it is checked
        // and loaded.
        MainActivity a = AppHarness.start(new Intent().putExtra("open_url", " " + APP + "/app/leads/9 "));
        // The page is not loaded at 600 ms but is loaded by 700 ms, which pins the launch delay
        // inside that window.
        AppHarness.idle(600);
        assertNotEquals(APP + "/app/leads/9", sw(a).getLastLoadedUrl());
        AppHarness.idle(100);
        assertEquals(APP + "/app/leads/9", sw(a).getLastLoadedUrl());
        // A foreign host, a javascript: URL and a blank phone number are all rejected. Each one
        // gets a full second, and the page loaded earlier stays in place.
        String[][] ignored = {{"open_url", "https://evil.example/app/x"}, {"open_url", "javascript:alert(1)"},
            {"incoming_phone", "  "}};
        for (String[] extra : ignored) {
            AppHarness.controller().newIntent(new Intent().putExtra(extra[0], extra[1]));
            AppHarness.idle(1000);
            assertEquals(extra[1], APP + "/app/leads/9", sw(a).getLastLoadedUrl());
        }
        // The phone number arrives through newIntent on the running activity, not at launch, and
        // is still loaded within 700 ms.
        AppHarness.controller().newIntent(new Intent().putExtra("incoming_phone", "+1 555"));
        AppHarness.idle(700);
        // The number goes in as a form-encoded q parameter: "+" becomes %2B and the space becomes
        // "+", so "+1 555" turns into "%2B1+555".
        assertEquals(APP + "/app/call-logs?q=%2B1+555", sw(a).getLastLoadedUrl());
    }

    @Test
    public void linkRoutingKeepsAppPagesAndHandsTheRestToViewIntents() {
        MainActivity a = AppHarness.start();
        WebView wv = web(a);
        WebViewClient client = sw(a).getWebViewClient();
        // These stay in the WebView: a blob under the app origin, app and login pages, another
        // host under the same domain, and a localhost page over plain http.
        String[] stay = {"blob:" + APP + "/0f1e", APP + "/app/leads", APP + "/login", APP + "/saas/embed",
            "https://eu.crm-portal.example/app/leads", "http://localhost/app/x"};
        for (String url : stay) {
            boolean mainFrame = !url.contains("/saas/"); // a subframe skips the external check
            assertFalse(url, client.shouldOverrideUrlLoading(wv, webRequest(url, mainFrame)));
            // A link that stays must not start any activity.
            assertNull(url, shadowOf(a).getNextStartedActivity());
        }
        // about:blank is loaded first so that any reload on resume would show up as a different
        // last URL.
        wv.loadUrl("about:blank");
        resumeAgain();
        AppHarness.idle(1000);
        assertEquals("no leaving was marked", "about:blank", sw(a).getLastLoadedUrl());

        // Each of these links goes out as ACTION_VIEW with the exact URL. That includes tel:,
        // which the router does not turn into a dial, unlike OpenExternal below.
        String[] out = {"tel:+15550100", "mailto:a@b.example", "whatsapp://send?phone=15550100",
            APP + "/app/quote.pdf", APP + "/storage/x.png", APP + "/saas/billing", APP + "/crm/x",
            APP + "/api/v1/x", "https://docs.example/help"};
        for (int n = 0; n < out.length; n++) {
            // A distinct app page is loaded before each link, so the page reloaded on resume shows
            // which URL was saved when the link left.
            String page = APP + "/app/leads/" + n;
            wv.loadUrl(page);
            assertTrue(out[n], client.shouldOverrideUrlLoading(wv, webRequest(out[n], true)));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(out[n], Intent.ACTION_VIEW, view.getAction());
            assertEquals(out[n], view.getDataString());
            // Moving to about:blank and then resuming makes a reload of the saved page visible
            // within 400 ms.
            wv.loadUrl("about:blank");
            resumeAgain();
            AppHarness.idle(400);
            assertEquals("leaving marked for " + out[n], page, sw(a).getLastLoadedUrl());
        }
    }

    @Test
    public void nativeBackShowsOffTabRootsAndRunsThePageBack() throws Exception {
        MainActivity a = AppHarness.start();
        WebView wv = web(a);
        WebViewClient client = sw(a).getWebViewClient();
        ImageButton back = a.findViewById(R.id.gbNativeBackButton);
        // /app/leads/5 is not a tab root, yet the button stays hidden until the page asks for it.
        client.doUpdateVisitedHistory(wv, APP + "/app/leads/5", false);
        assertEquals(View.GONE, back.getVisibility());
        data(AppHarness.call(a, "NativeAppChrome", "setBackButton", opts("visible", true)));
        assertEquals(View.VISIBLE, back.getVisibility());
        // The page gives x, y, width and height in dp, and the activity scales them by display
        // density. For example, a width of 40 at density 2 becomes 80 px.
        data(AppHarness.call(a, "NativeAppChrome", "setBackButton",
            opts("visible", true, "x", 10, "y", 20, "width", 40, "height", 30)));
        assertEquals(View.VISIBLE, back.getVisibility());
        float density = a.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(40 * density), back.getLayoutParams().width);
        assertEquals(Math.round(30 * density), back.getLayoutParams().height);

        // The click runs the page's own back function in the page. It does not use the WebView's
        // history.
        back.performClick();
        assertTrue(sw(a).getLastEvaluatedJavascript().contains("window.__gbNativePerformBack()"));
        // After this marker, any further script evaluation would replace it, so an unchanged last
        // script proves that nothing ran.
        wv.evaluateJavascript("marker", null);
        a.getOnBackPressedDispatcher().onBackPressed(); // inside the 320 ms debounce: swallowed
        assertEquals("marker", sw(a).getLastEvaluatedJavascript());
        // After 400 ms the debounce has passed, so the system back press also runs the page's back
        // function, and the activity keeps running.
        AppHarness.idle(400);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(sw(a).getLastEvaluatedJavascript().contains("window.__gbNativePerformBack()"));
        assertFalse(a.isFinishing());

        // The page moves to /login in place: the route poll sees it and hides the button.
        resumeAgain();
        // On resume the activity polls the page's path with a script. Its result is fed back as
        // the JSON-encoded string that evaluateJavascript delivers, which the activity decodes to
        // /login.
        assertTrue(sw(a).getLastEvaluatedJavascript().contains("window.location.pathname"));
        sw(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\/login\"");
        assertEquals(View.GONE, back.getVisibility());

        // /app/leads is a tab root, so the button stays hidden even when the page asks to show it.
        AppHarness.idle(400);
        client.doUpdateVisitedHistory(wv, APP + "/app/leads", false);
        assertEquals(View.GONE, back.getVisibility());
        data(AppHarness.call(a, "NativeAppChrome", "setBackButton", opts("visible", true)));
        assertEquals(View.GONE, back.getVisibility());
        wv.evaluateJavascript("marker", null);
        // At a root, back runs no page script and instead leaves the app. The test accepts either
        // finishing the activity or moving the task to the back.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("marker", sw(a).getLastEvaluatedJavascript());
        assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void returnFromAnExternalAppReloadsTheLastGoodPageThenTellsThePage() throws Exception {
        MainActivity a = AppHarness.start();
        WebView wv = web(a);
        wv.loadUrl("about:blank");
        // openUrl marks the app as left while no good page has been saved yet. The following
        // resume therefore loads the app's login page as the fallback.
        data(AppHarness.call(a, "OpenExternal", "openUrl", opts("url", "tel:5550100")));
        resumeAgain();
        AppHarness.idle(400);
        assertEquals("nothing saved: login", APP + "/app/login", sw(a).getLastLoadedUrl());
        // The first case's delayed work finishes before the next case begins.
        AppHarness.idle(2000);

        wv.loadUrl(APP + "/app/leads/7");
        // prepareExternalDial reads the current URL on the UI thread. idle(0) runs that read while
        // /app/leads/7 is still loaded, so that page is the one saved.
        data(AppHarness.call(a, "SimDial", "prepareExternalDial", null));
        AppHarness.idle(0); // the URL is read on the UI thread
        // Loading tel: moves the WebView off the app page, as the external dial would.
        wv.loadUrl("tel:5550100");
        resumeAgain();
        AppHarness.idle(400);
        // The saved page is reloaded by 400 ms, while the resumed event follows between 400 and
        // 750 ms after the resume.
        assertEquals(APP + "/app/leads/7", sw(a).getLastLoadedUrl());
        assertNotEquals(RESUMED_JS, sw(a).getLastEvaluatedJavascript());
        AppHarness.idle(350);
        assertEquals(RESUMED_JS, sw(a).getLastEvaluatedJavascript());
        AppHarness.idle(2000);

        // A third resume with no new leaving reloads nothing and sends no resumed event, which
        // shows the saved mark is used only once.
        wv.loadUrl("about:blank");
        resumeAgain();
        AppHarness.idle(750);
        assertEquals("about:blank", sw(a).getLastLoadedUrl());
        assertNotEquals(RESUMED_JS, sw(a).getLastEvaluatedJavascript());
    }

    /** A call log with one incoming call, for calls newer than the asked time. */
    public static class FakeCallLog extends ContentProvider {
        /**
         * The time of the only call. The sync test expects the stored last-sync time to advance to
         * it.
         */
        static final long DATE = 1_700_000_000_000L;

        @Override public boolean onCreate() { return true; }
        /**
         * Only args[0] is read, and it is parsed as a millisecond time; the selection text and the
         * sort order are ignored. An ask at or after DATE gets an empty cursor, so querying again
         * after a sync finds nothing new.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (Long.parseLong(args[0]) >= DATE) return cursor;
            Map<String, Object> call = new HashMap<>();
            call.put(CallLog.Calls._ID, 7L);
            call.put(CallLog.Calls.NUMBER, "+15550100");
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            call.put(CallLog.Calls.DATE, DATE);
            List<Object> row = new ArrayList<>();
            // The row follows the caller's projection order. Columns not in the map get null.
            for (String column : projection) row.add(call.get(column));
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void resumeTellsThePageAtMostOnceIn2500msAndRunsTheCallSync() {
        // The provider is registered under the call_log authority, which CallLog.Calls.CONTENT_URI
        // uses, so the app's call log queries reach FakeCallLog.
        shadowOf(app()).grantPermissions(READ_CALL_LOG, READ_PHONE_STATE);
        Robolectric.buildContentProvider(FakeCallLog.class).create("call_log");
        // The last-sync time is stored as 0, so the call at DATE counts as newer than the last
        // sync.
        CallBackgroundSyncStore.update(app(), "all_work", null, "secret", BackendStandIn.start(), 0L);
        MainActivity a = AppHarness.start();
        // The foreground event falls between 1100 and 1200 ms after start, and the call sync runs
        // in that same window.
        AppHarness.idle(1100);
        assertNotEquals(FOREGROUND_JS, sw(a).getLastEvaluatedJavascript());
        AppHarness.idle(100);
        assertEquals(FOREGROUND_JS, sw(a).getLastEvaluatedJavascript());
        assertEquals("the engine queued the new call", FakeCallLog.DATE, CallBackgroundSyncStore.lastSyncMs(app()));

        resumeAgain();
        AppHarness.idle(1500); // its event falls 1200 ms after the last one: dropped
        assertNotEquals(FOREGROUND_JS, sw(a).getLastEvaluatedJavascript());
        // The throttle counts from the last event actually sent, not from the dropped one. 2700 ms
        // is past the 2500 ms limit.
        resumeAgain();
        AppHarness.idle(1200); // 2700 ms after the last one
        assertEquals(FOREGROUND_JS, sw(a).getLastEvaluatedJavascript());
    }

    @Test
    public void automaticPermissionFlowAsksEachMissingBatchOnce() {
        // Camera and microphone are already granted, so the flow only has the remaining batches to
        // ask.
        shadowOf(app()).grantPermissions(CAMERA, RECORD_AUDIO);
        MainActivity a = AppHarness.start();
        // The first dialog opens after 500 ms and by 600 ms.
        AppHarness.idle(500);
        assertNull(shadowOf(a).getLastRequestedPermission());
        AppHarness.idle(100);
        List<List<String>> asked = new ArrayList<>();
        PermissionsRequest last = null;
        // Three dialogs come one after another, each denied, with 350 ms between them so the next
        // batch falls due.
        for (int i = 0; i < 3; i++) {
            last = shadowOf(a).getLastRequestedPermission();
            asked.add(Arrays.asList(answerPermissionDialog(a, PackageManager.PERMISSION_DENIED)));
            AppHarness.idle(350);
        }
        // Each batch is one dialog, asked in this order: notifications, then the three media
        // permissions together, then Bluetooth connect.
        assertEquals(Arrays.asList(Arrays.asList(POST_NOTIFICATIONS),
            Arrays.asList(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO), Arrays.asList(BLUETOOTH_CONNECT)), asked);
        resumeAgain();
        AppHarness.idle(2000);
        // The same request object after a resume and two seconds means no denied batch was asked
        // again.
        assertSame("nothing asked again", last, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void permissionsPluginReportsEachPermissionAndRunsTheFlow() throws Exception {
        // Six of the seven tracked permissions are granted, which leaves notifications as the only
        // missing one.
        shadowOf(app()).grantPermissions(
            CAMERA, RECORD_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO, BLUETOOTH_CONNECT);
        MainActivity a = AppHarness.start();
        JSONObject check = data(AppHarness.call(a, "TelsaRixPermissions", "checkAllPermissions", null));
        assertEquals(7, check.length());
        assertEquals("granted", check.getString(CAMERA));
        assertEquals("denied", check.getString(POST_NOTIFICATIONS));

        JSONObject result = data(callAnswering(a, "TelsaRixPermissions", "requestAllPermissions", null,
            PackageManager.PERMISSION_DENIED));
        // The flow only asks for what is missing, and it reports the denied one apart from the six
        // that were granted.
        assertEquals(Arrays.asList(POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals(new JSONArray().put(POST_NOTIFICATIONS).toString(),
            result.getJSONArray("denied").toString());
        assertEquals(6, result.getJSONArray("granted").length());
    }

    @Test
    public void rendererGoneReloadsTheLastGoodAppPage() {
        MainActivity a = AppHarness.start();
        WebView wv = web(a);
        WebViewClient client = sw(a).getWebViewClient();
        client.doUpdateVisitedHistory(wv, APP + "/app/clients/3", false);
        // A /saas page is not an app page, so /app/clients/3 stays the last good page.
        client.doUpdateVisitedHistory(wv, APP + "/saas/plans", false); // not an app page: not kept
        wv.loadUrl("about:blank");
        // Returning true reports the renderer crash as handled. The activity is then destroyed and
        // recreated within 400 ms.
        assertTrue(client.onRenderProcessGone(wv, null));
        AppHarness.idle(400);
        assertTrue("the dead WebView's activity is gone", a.isDestroyed());
        // The controller's activity is read again, because the first instance is now destroyed.
        MainActivity recreated = AppHarness.controller().get();
        // The recreated activity loads the kept page within 700 ms.
        AppHarness.idle(700);
        assertEquals(APP + "/app/clients/3", sw(recreated).getLastLoadedUrl());
    }

    @Test
    public void paymentPopupHandsPaymentLinksToTheUpiHelper() {
        MainActivity a = AppHarness.start();
        WebView wv = web(a);
        // The transport message is what the WebView passes for window.open. Returning true means a
        // window was created and placed in the transport.
        WebView.WebViewTransport transport = wv.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(sw(a).getWebChromeClient().onCreateWindow(wv, false, true, message));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        assertNotSame(wv, popup);
        // The popup is added to the main WebView's parent, so it is shown over the app.
        assertSame("shown over the app", wv.getParent(), popup.getParent());
        WebViewClient client = shadowOf(popup).getWebViewClient();
        String upi = "upi://pay?pa=shop@bank&am=10";
        // A upi: link in the popup is handed out as ACTION_VIEW with its exact URL.
        assertTrue(client.shouldOverrideUrlLoading(popup, webRequest(upi, true)));
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals(upi, pay.getDataString());
        // An https page stays inside the popup and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(popup, webRequest("https://checkout.example/pay", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup); // the page calls window.close()
        // Closing the window detaches the popup from the layout and destroys it.
        assertNull(popup.getParent());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void openExternalDialsTelAndViewsTheRest() throws Exception {
        MainActivity a = AppHarness.start();
        // The surrounding spaces are trimmed, and tel: opens the dialer with ACTION_DIAL rather
        // than placing a call.
        data(AppHarness.call(a, "OpenExternal", "openUrl", opts("url", " tel:+15550100 ")));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        data(AppHarness.call(a, "OpenExternal", "openUrl", opts("url", "https://docs.example/a")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/a", view.getDataString());
        // A blank URL is rejected before any intent is built.
        assertEquals("URL required", error(AppHarness.call(a, "OpenExternal", "openUrl", opts("url", "  "))));
        // With checkActivities on, starting an intent that nothing resolves fails, so the tel:
        // link is rejected with the dialer message.
        shadowOf(app()).checkActivities(true);
        assertEquals("No dialer app found on this phone",
            error(AppHarness.call(a, "OpenExternal", "openUrl", opts("url", "tel:1"))));
    }

    @Test
    public void activeChatSuppressesOnlyTheOpenConversationWhileForegroundAndFresh() throws Exception {
        MainActivity a = AppHarness.start();
        // The id is sent as the number 42, yet it matches the padded string " 42 ", so the two are
        // compared as trimmed text.
        data(AppHarness.call(a, "ActiveChat", "setActiveConversation", opts("conversationId", 42)));
        assertTrue(ActiveChatPlugin.shouldSuppressWhatsappChatNotification(a, " 42 "));
        // A different id, a blank, null or a non-numeric value never suppresses a notification.
        for (String other : new String[] {"43", " ", null, "abc"}) {
            assertFalse(other, ActiveChatPlugin.shouldSuppressWhatsappChatNotification(a, other));
        }
        // Once the setting is more than five minutes old, it no longer suppresses anything.
        AppHarness.idle(5 * 60 * 1000L + 1);
        assertFalse("stale", ActiveChatPlugin.shouldSuppressWhatsappChatNotification(a, "42"));
        // Even when the setting is fresh, marking the app as not in the foreground turns
        // suppression off.
        data(AppHarness.call(a, "ActiveChat", "setActiveConversation", opts("conversationId", 42, "foreground", false)));
        assertFalse("background", ActiveChatPlugin.shouldSuppressWhatsappChatNotification(a, "42"));
    }

    @Test
    public void audioRouteMovesBetweenSpeakerEarpieceAndNormal() throws Exception {
        MainActivity a = AppHarness.start();
        AudioManager am = a.getSystemService(AudioManager.class);
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // Both built-in devices are made available, so choosing the earpiece has a device to
        // select.
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(speaker, earpiece));

        // Preparing for a call sets communication mode and turns the speaker on. enforceEarpiece
        // leaves the speaker on because the earpiece was never chosen.
        data(AppHarness.call(a, "AudioRoute", "prepareForVoiceCall", null));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        data(AppHarness.call(a, "AudioRoute", "enforceEarpiece", null));
        assertTrue("speaker kept: the user never chose the earpiece", am.isSpeakerphoneOn());

        // Turning the speaker off reports enabled false and selects the earpiece device. After
        // that, enforceEarpiece turns the speaker off again.
        JSONObject route = data(AppHarness.call(a, "AudioRoute", "setSpeakerphone", opts("enabled", false)));
        assertFalse(route.getBoolean("enabled"));
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        am.setSpeakerphoneOn(true);
        data(AppHarness.call(a, "AudioRoute", "enforceEarpiece", null));
        assertFalse(am.isSpeakerphoneOn());

        // While the earpiece is chosen, the system moving the call to the speaker is undone.
        am.setCommunicationDevice(speaker);
        // The listener reacts to the system's device change by posting work. idle(0) runs that
        // work, and it selects the earpiece again.
        shadowOf(am).callOnCommunicationDeviceChangedListeners(speaker);
        AppHarness.idle(0);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());

        // Reset restores normal mode, turns the speaker off and clears the chosen communication
        // device.
        data(AppHarness.call(a, "AudioRoute", "resetAudioRoute", null));
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void simDialListsSlotsAndDialsDirectlyOrThroughTheDialer() throws Exception {
        // Subscription 11 in slot 0 has no name and subscription 12 in slot 1 is named Work. The
        // slot list labels the unnamed one SIM 1 and uses the given name for the other.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setDisplayName("Work").buildSubscriptionInfo()));
        TelecomManager tm = app().getSystemService(TelecomManager.class);
        List<PhoneAccountHandle> handles = new ArrayList<>();
        // The phone accounts use the subscription ids as their ids. A direct dial with
        // subscription_id 12 is placed on the second handle.
        for (String id : new String[] {"11", "12"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app(), "Sim"), id);
            tm.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + id)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(tm).enablePhoneAccount(handle, true);
            handles.add(handle);
        }
        MainActivity a = AppHarness.start();
        JSONArray slots = data(AppHarness.call(a, "SimDial", "getSimSlots", null)).getJSONArray("slots");
        assertEquals(2, slots.length());
        assertEquals("SIM 1", slots.getJSONObject(0).getString("label"));
        assertEquals("Work", slots.getJSONObject(1).getString("label"));
        assertEquals(12, slots.getJSONObject(1).getInt("subscription_id"));

        JSONObject flags = data(AppHarness.call(a, "SimDial", "checkPermissions", null));
        assertFalse(flags.getBoolean("call_phone_granted"));
        assertFalse(flags.getBoolean("phone_state_granted"));
        assertEquals("Phone required", error(AppHarness.call(a, "SimDial", "dial", opts("phone", " "))));

        // The formatted number reaches the dialer as +15550100199: spaces, parentheses and the
        // dash are stripped, and the plus sign is kept.
        JSObject dial = opts("phone", "+1 (555) 010-0199", "subscription_id", 12);
        // Without CALL_PHONE, dial asks for it first. When that is denied, it falls back to the
        // dialer and resolves with mode "dialer".
        assertEquals("dialer", data(callAnswering(a, "SimDial", "dial", dial, PackageManager.PERMISSION_DENIED))
            .getString("mode"));
        assertEquals(CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Intent dialer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("+15550100199", dialer.getData().getSchemeSpecificPart());
        shadowOf(a).clearNextStartedActivities(); // the permission dialog's own intent

        shadowOf(app()).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
        // With both permissions granted, the call is placed through TelecomManager on the matching
        // account, and no activity is started.
        assertEquals("direct", data(AppHarness.call(a, "SimDial", "dial", dial)).getString("mode"));
        assertEquals("+15550100199", shadowOf(tm).getLastOutgoingCall().address.getSchemeSpecificPart());
        assertEquals(handles.get(1), shadowOf(tm).getLastOutgoingCall().phoneAccount);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Setting auto_dial to false sends the call to the dialer even though permission is
        // granted.
        dial.put("auto_dial", false);
        assertEquals("dialer", data(AppHarness.call(a, "SimDial", "dial", dial)).getString("mode"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // Both permissions are already granted, so the plain call resolves without a dialog being
        // answered.
        flags = data(AppHarness.call(a, "SimDial", "requestPermissions", null));
        assertTrue(flags.getBoolean("call_phone_granted"));
        assertTrue(flags.getBoolean("phone_state_granted"));
    }

    @Test
    public void simDialAsksRefusedPhoneStateOnceAndAlwaysAnswers() throws Exception {
        shadowOf(app()).grantPermissions(CALL_PHONE);
        MainActivity a = AppHarness.start();
        // CALL_PHONE is already granted, so only READ_PHONE_STATE is asked for. The denial still
        // resolves the call, with phone_state_granted set to false.
        JSONObject flags = data(callAnswering(a, "SimDial", "requestPermissions", null, PackageManager.PERMISSION_DENIED));
        assertTrue(flags.getBoolean("call_phone_granted"));
        assertFalse(flags.getBoolean("phone_state_granted"));
        assertArrayEquals(new String[] {READ_PHONE_STATE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The helper consumed the only dialog, so finding no further dialog shows that the refused
        // permission was not asked a second time.
        assertNull("phone state asked once", shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void incomingCallListeningResolvesAsItsCommentSays() throws Exception {
        MainActivity a = AppHarness.start();
        // Starting to listen resolves with ok true and listening false, and stopping resolves with
        // ok true.
        JSONObject started = data(AppHarness.call(a, "IncomingCall", "startListening", null));
        assertTrue(started.getBoolean("ok"));
        assertFalse(started.getBoolean("listening"));
        assertTrue(data(AppHarness.call(a, "IncomingCall", "stopListening", null)).getBoolean("ok"));
    }
}
