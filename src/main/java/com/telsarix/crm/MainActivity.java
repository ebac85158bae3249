/*
 * Hosts the Capacitor bridge WebView that runs the CRM web app and connects it to native features.
 * Plugins are registered before the bridge is built, and each start reapplies WebView settings and
 * attaches a navigation client and a popup-window client once. Links are sorted three ways: app
 * pages on the app's own host stay in the WebView, payment and deep links go to RazorpayUpiHelper,
 * and other links open in external apps. Before an external app opens, the last good app URL is
 * saved to shared preferences, so a blank page on return or a lost renderer can be restored.
 * Intent extras and lifecycle callbacks drive delayed page loads, JavaScript events, batched
 * permission requests and a native back button drawn over the page.
 */
package com.telsarix.crm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Checkout result listener so payment outcomes arrive here; they are then forwarded
 * to the RazorpayCheckout plugin by name.
 */
public class MainActivity extends BridgeActivity implements PaymentResultWithDataListener {

    private static final String TAG = "TelsaRixCRM";
    /**
     * Preferences file and key that hold one URL, the last app page worth returning to after an
     * external app or a renderer loss.
     */
    private static final String PREFS_WEB = "telsarix_webview";
    private static final String KEY_LAST_URL = "last_url";
    /**
     * Fallback page used whenever no saved URL passes the app-host check in readLastGoodWebUrl.
     */
    private static final String APP_LOGIN_URL = "https://crm-portal.example/app/login";
    /**
     * Every delayed step in this class is posted here, so WebView calls run on the main thread,
     * which WebView requires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak so the static dispatch method can reach the live activity without keeping a destroyed
     * one alive; a recreated activity overwrites it in onCreate.
     */
    private static WeakReference<MainActivity> instanceRef;
    /** The page that the activity recreated after a renderer loss opens, as an open_url link. */
    private static String rendererRecoveryUrl;

    /**
     * Reads the volatile flag set in onResume and cleared in onPause, so code outside the activity
     * can check it from any thread.
     */
    public static boolean isInForeground() {
        return inForeground;
    }

    /**
     * Reads the stored review JSON and hands it to the page, which finds it under one key in both
     * session and local storage and is alerted by two events. If no live activity or WebView
     * exists, nothing is cleared, so a later call (for example from
     * notifyJsAppForegroundForCallSync) delivers it. The store is cleared once evaluateJavascript
     * returns without throwing, which means once the script is queued, not once it has run. The
     * callers in this class reach it through mainHandler, since WebView must be driven from the
     * main thread.
     */
    public static void dispatchPostCallReviewToWebView(Context context) {
        String reviewJson = CallPostCallReviewStore.read(context);
        if (reviewJson == null || reviewJson.trim().isEmpty()) {
            return;
        }
        MainActivity activity = instanceRef != null ? instanceRef.get() : null;
        if (activity == null || activity.bridge == null || activity.bridge.getWebView() == null) {
            return;
        }
        // quote turns the JSON text into a JavaScript string literal, escaping quotes and line
        // breaks: {"id":1} becomes "{\"id\":1}". The page therefore stores the text itself, not an
        // object, and the value cannot end the script early.
        String escaped = JSONObject.quote(reviewJson);
        String js = "(function(){try{var k='gb_pending_device_call_review';var v="
            + escaped
            + ";sessionStorage.setItem(k,v);localStorage.setItem(k,v);"
            + "window.dispatchEvent(new CustomEvent('gb-device-call-review'));"
            + "window.dispatchEvent(new CustomEvent('gb-post-call-prompt'));"
            + "}catch(e){}})();";
        try {
            activity.bridge.getWebView().evaluateJavascript(js, null);
            CallPostCallReviewStore.clear(context);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Null until BridgeActivity has built the bridge, and null if the bridge has no WebView.
     */
    public WebView getBridgeWebView() {
        return bridge != null ? bridge.getWebView() : null;
    }

    /**
     * Volatile because isInForeground may be read off the main thread while lifecycle callbacks
     * write it.
     */
    private static volatile boolean inForeground = false;
    /**
     * Used only for popup windows created in onCreateWindow; the main WebView gets its own string
     * in onStart.
     */
    private static final String RAZORPAY_WEBVIEW_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
    /**
     * onRequestPermissionsResult advances the batch flow only for this code; results for other
     * codes are left to the superclass.
     */
    private static final int PERMISSION_REQUEST = 4101;

    /**
     * Built once per instance from the SDK level. Each batch becomes at most one system permission
     * dialog.
     */
    private final List<String[]> permissionBatches = buildPermissionBatches();
    /**
     * Index of the next batch to examine. It is advanced before a request is made, so the result
     * callback resumes after that batch instead of repeating it.
     */
    private int currentBatchIndex = 0;
    /**
     * One slot. A second caller during a running flow replaces the stored callback, so only the
     * latest non-null callback receives the result.
     */
    private Consumer<JSObject> pendingPermissionCallback;
    /**
     * Makes the automatic request in onPostResume happen once per activity instance, not on every
     * resume.
     */
    private boolean autoPermissionFlowStarted = false;
    /**
     * True from the start of a flow until finishPermissionFlow. While set, new requests only
     * update the callback.
     */
    private boolean permissionFlowRunning = false;
    /**
     * onStart runs on every return to the foreground, so these flags keep the clients from being
     * replaced with fresh instances each time.
     */
    private boolean webViewClientAttached = false;
    private boolean webChromeClientAttached = false;
    /**
     * The WebView cache is cleared on the first start of each activity instance only, so later
     * onStart calls keep it.
     */
    private boolean clearedWebCacheThisInstance = false;
    /**
     * Set by markLeavingForExternalApp and consumed by onAppReturnedToForeground, so recovery runs
     * once per trip to another app.
     */
    private boolean pendingExternalReturn = false;
    /**
     * Time of the last foreground sync run, used for the 2500 ms throttle in
     * notifyJsAppForegroundForCallSync.
     */
    private long lastForegroundSyncEventAt = 0L;

    /**
     * Created lazily by getNativeAppNavController; code in this class reads it only through that
     * getter.
     */
    private NativeAppNavController nativeAppNavController;
    /**
     * Null when the layout has no view with that id; every back-button method then does nothing.
     */
    private ImageButton nativeBackButton;
    /**
     * Visibility requested by the page. The button also needs the nav controller's approval before
     * it is shown.
     */
    private boolean nativeBackJsVisible = false;
    /**
     * Stored trimmed, or as empty text when the page passes null.
     */
    private String nativeBackTarget = "";

    /**
     * Creates the controller on first use, so calls that come before onResume or onStart still get
     * a usable instance.
     */
    public NativeAppNavController getNativeAppNavController() {
        if (nativeAppNavController == null) {
            nativeAppNavController = new NativeAppNavController(this);
        }
        return nativeAppNavController;
    }

    /**
     * Shows the button only when the page asked for it and the nav controller agrees; otherwise it
     * hides it with GONE so it takes no space. runOnUiThread is used because plugins may call this
     * from other threads. On the main thread it runs at once.
     */
    public void refreshNativeBackChrome() {
        if (nativeBackButton == null) return;
        runOnUiThread(() -> {
            boolean show =
                nativeBackJsVisible
                    && getNativeAppNavController().shouldShowNativeBack();
            if (show) {
                // Reapplies the stored layout on each show, so a layout sent while the button was
                // hidden takes effect.
                applyNativeBackLayout();
                nativeBackButton.setVisibility(View.VISIBLE);
                // Raises the button above siblings added later, such as popup WebViews placed in
                // the same parent.
                nativeBackButton.bringToFront();
            } else {
                nativeBackButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Updates visibility and target but keeps the current layout, whether that is the default from
     * the insets listener or the page's last one.
     */
    public void setNativeBackButtonVisible(boolean visible, String target) {
        this.nativeBackTarget = target != null ? target.trim() : "";
        this.nativeBackJsVisible = visible;
        refreshNativeBackChrome();
    }

    /**
     * Sizes are in dp. The four values are stored only when width and height are both positive.
     * For example, width 40 with height 0 keeps the old layout, while visibility and target still
     * update.
     */
    public void setNativeBackButtonLayout(
        boolean visible,
        String target,
        float leftDp,
        float topDp,
        float widthDp,
        float heightDp
    ) {
        this.nativeBackTarget = target != null ? target.trim() : "";
        this.nativeBackJsVisible = visible;
        if (widthDp > 0 && heightDp > 0) {
            nativeBackLayoutX = leftDp;
            nativeBackLayoutY = topDp;
            nativeBackLayoutW = widthDp;
            nativeBackLayoutH = heightDp;
        }
        refreshNativeBackChrome();
    }

    /**
     * -1 means the page has supplied no layout; the insets listener checks the width for this
     * before placing the button by default.
     */
    private float nativeBackLayoutX = -1f;
    private float nativeBackLayoutY = -1f;
    private float nativeBackLayoutW = -1f;
    private float nativeBackLayoutH = -1f;

    /**
     * Converts the page's dp values to pixels with the screen density. With density 2.75, width 44
     * gives round(121.0) = 121 px and left 16 gives 44 px. The start margin follows right-to-left
     * layouts. With no page layout the existing params are set back unchanged. The cast requires a
     * parent whose layout params are MarginLayoutParams.
     */
    private void applyNativeBackLayout() {
        if (nativeBackButton == null) return;
        float density = getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams lp =
            (ViewGroup.MarginLayoutParams) nativeBackButton.getLayoutParams();
        if (lp == null) return;
        if (nativeBackLayoutW > 0 && nativeBackLayoutH > 0) {
            lp.width = Math.round(nativeBackLayoutW * density);
            lp.height = Math.round(nativeBackLayoutH * density);
            lp.topMargin = Math.round(nativeBackLayoutY * density);
            lp.setMarginStart(Math.round(nativeBackLayoutX * density));
        }
        nativeBackButton.setLayoutParams(lp);
    }

    /**
     * Makes the default, inset-based placement happen once, so later inset passes do not undo it.
     */
    private boolean nativeBackInsetsApplied = false;

    /**
     * Finds the button, places it by default from the system-bar insets, and routes taps to the
     * nav controller. With density 3 and a 72 px top inset, the button is 132 px square, with
     * topMargin 72 + 66 = 138 px and start margin left inset + 96 px.
     */
    private void setupNativeBackButton() {
        nativeBackButton = findViewById(R.id.gbNativeBackButton);
        if (nativeBackButton == null) return;
        View root = nativeBackButton.getRootView();
        ViewCompat.setOnApplyWindowInsetsListener(
            root,
            (v, insets) -> {
                // Default placement below the system bars until the web page supplies a layout
                if (!nativeBackInsetsApplied && nativeBackLayoutW <= 0) {
                    Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    int inset = sb.top;
                    int startInset = sb.left;
                    ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) nativeBackButton.getLayoutParams();
                    if (lp != null) {
                        int margin = dpToPx(22);
                        int horizontal = dpToPx(32);
                        lp.width = dpToPx(44);
                        lp.height = dpToPx(44);
                        lp.topMargin = inset + margin;
                        lp.setMarginStart(startInset + horizontal);
                        nativeBackButton.setLayoutParams(lp);
                        nativeBackInsetsApplied = true;
                    }
                }
                // Returns the insets unconsumed, so the rest of the view tree still receives them.
                return insets;
            }
        );
        // Asks for an insets pass now, so the listener runs even if the window has already applied
        // its insets.
        ViewCompat.requestApplyInsets(root);
        // The tap's result is ignored; if the controller declines, the tap does nothing.
        nativeBackButton.setOnClickListener(v -> dispatchNativeBackPress());
    }

    /**
     * Rounds to the nearest pixel: 22 dp at density 2.625 is 57.75, which becomes 58 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Tied to this activity's lifecycle, so the callback is active only while the activity is
     * started.
     */
    private void setupNativeBackHardware() {
        getOnBackPressedDispatcher()
            .addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // If the nav controller handled the press, it stops here; otherwise the
                        // default back behaviour below runs.
                        if (dispatchNativeBackPress()) return;
                        // The callback disables itself before dispatching again, so the dispatcher
                        // passes the press to the next callback or the activity's default. Without
                        // this it would call this handler again without end. Re-enabling
                        // afterwards lets later presses come here first.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                }
            );
    }

    private boolean dispatchNativeBackPress() {
        return getNativeAppNavController().handleBackPress();
    }

    /**
     * Plugins must be registered before super.onCreate, because BridgeActivity builds the bridge
     * and loads its plugins there. The back button and the weak instance reference are set after,
     * once the content view and bridge exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(ActiveChatPlugin.class);
        registerPlugin(TelsaRixPermissionsPlugin.class);
        registerPlugin(OpenExternalPlugin.class);
        registerPlugin(RazorpayCheckoutPlugin.class);
        registerPlugin(CallLogSyncPlugin.class);
        registerPlugin(IncomingCallPlugin.class);
        registerPlugin(SimDialPlugin.class);
        registerPlugin(CallBackgroundSyncPlugin.class);
        registerPlugin(CallRecordingSyncPlugin.class);
        registerPlugin(DeviceHealthPlugin.class);
        registerPlugin(NativeWhatsappPlugin.class);
        registerPlugin(NativeAppChromePlugin.class);
        super.onCreate(savedInstanceState);
        setupNativeBackButton();
        setupNativeBackHardware();
        instanceRef = new WeakReference<>(this);
        // Checkout preloading is optional; a runtime failure here is dropped so the activity still
        // starts.
        try {
            Checkout.preload(getApplicationContext());
        } catch (RuntimeException e) {
        }
        createNotificationChannel();
        // Moves the recovery page from the static field into the launch intent, so
        // handleDeepIntent opens it like any open_url link. The field is then cleared so a later
        // recreation does not reuse it.
        if (rendererRecoveryUrl != null) {
            getIntent().putExtra("open_url", rendererRecoveryUrl);
            rendererRecoveryUrl = null;
        }
        handleDeepIntent(getIntent());
    }

    /**
     * setIntent makes later getIntent calls return the new intent; it is then handled the same way
     * as a launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepIntent(intent);
    }

    /**
     * Checks extras in this order: open_url, then open_post_call, then incoming_phone; only the
     * first one present acts. An open_url that is not an http(s) URL on the app host stops
     * handling entirely, so the other extras are not tried. Each action runs after a delay and
     * checks the WebView again, because it may be gone by then.
     */
    private void handleDeepIntent(Intent intent) {
        if (intent == null) return;
        String openUrl = intent.getStringExtra("open_url");
        if (openUrl != null && !openUrl.trim().isEmpty()) {
            String target = openUrl.trim();
            if (!isAppWebUrl(target)) return;
            mainHandler.postDelayed(
                () -> {
                    if (bridge != null && bridge.getWebView() != null) {
                        try {
                            bridge.getWebView().loadUrl(target);
                        } catch (RuntimeException ignored) {}
                    }
                },
                700
            );
            return;
        }
        boolean openPostCall = intent.getBooleanExtra("open_post_call", false);
        if (openPostCall) {
            mainHandler.postDelayed(
                () -> dispatchPostCallReviewToWebView(getApplicationContext()),
                900
            );
            return;
        }
        String incomingPhone = intent.getStringExtra("incoming_phone");
        if (incomingPhone == null || incomingPhone.trim().isEmpty()) return;
        String phone = incomingPhone.trim();
        mainHandler.postDelayed(
            () -> {
                if (bridge != null && bridge.getWebView() != null) {
                    try {
                        // The overload that takes a charset name declares a checked exception, so
                        // the catch below takes Exception. Encoding turns "+1 555" into
                        // "%2B1+555": '+' becomes %2B and a space becomes '+'.
                        String encodedPhone = URLEncoder.encode(phone, StandardCharsets.UTF_8.name());
                        bridge.getWebView().loadUrl(
                            "https://crm-portal.example/app/call-logs?q=" + encodedPhone
                        );
                    } catch (Exception ignored) {}
                }
            },
            700
        );
    }

    /**
     * Dropped quietly when the plugin is not registered or has no instance.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        RazorpayCheckoutPlugin plugin = getRazorpayCheckoutPlugin();
        if (plugin != null) {
            plugin.deliverSuccess(razorpayPaymentId, paymentData);
        }
    }

    /**
     * Only the code and response text are passed on; paymentData is not forwarded.
     */
    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        RazorpayCheckoutPlugin plugin = getRazorpayCheckoutPlugin();
        if (plugin != null) {
            plugin.deliverError(code, response);
        }
    }

    /**
     * Looks the plugin up by the name registered with the bridge and casts its instance; returns
     * null before the bridge exists.
     */
    private RazorpayCheckoutPlugin getRazorpayCheckoutPlugin() {
        if (bridge == null) return null;
        PluginHandle handle = bridge.getPlugin("RazorpayCheckout");
        if (handle == null || handle.getInstance() == null) return null;
        return (RazorpayCheckoutPlugin) handle.getInstance();
    }

    /**
     * Passes every activity result to Checkout, with this activity as listener, so payment results
     * come back through onPaymentSuccess and onPaymentError.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Checkout.handleActivityResult(this, requestCode, resultCode, data, this, null);
    }

    /**
     * The flag is set before super.onResume so code running during resume already sees the app as
     * foreground. Route polling starts only when a WebView exists; onPause stops it.
     */
    @Override
    public void onResume() {
        inForeground = true;
        super.onResume();
        WebView wv = getBridgeWebView();
        if (wv != null) {
            getNativeAppNavController().startRoutePolling(wv);
            refreshNativeBackChrome();
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared and polling stopped before super.onPause, the reverse order of
        // onResume.
        inForeground = false;
        getNativeAppNavController().stopRoutePolling();
        super.onPause();
    }

    /**
     * Runs after every resume. The permission flow starts 600 ms after the first resume of an
     * instance; the two foreground handlers run 400 ms and 1200 ms after each resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        NativeWhatsappCallRealtimeBridge.getInstance(getApplicationContext()).ensureStarted();
        if (!autoPermissionFlowStarted) {
            autoPermissionFlowStarted = true;
            mainHandler.postDelayed(this::requestAllPermissions, 600);
        }
        mainHandler.postDelayed(this::onAppReturnedToForeground, 400);
        mainHandler.postDelayed(this::notifyJsAppForegroundForCallSync, 1200);
    }

    /**
     * Throttled to one run per 2500 ms. Runs at t = 0 and t = 2000 ms skip the second; a run at t
     * = 3000 ms goes ahead. The sync engine is told first, call activity only with call-log
     * permission, then any pending review and the foreground event go to the page.
     */
    private void notifyJsAppForegroundForCallSync() {
        long now = System.currentTimeMillis();
        if (now - lastForegroundSyncEventAt < 2500) return;
        lastForegroundSyncEventAt = now;
        CallSyncEngine.onAppReady(this);
        if (CallLogHelper.hasPermissions(this)) {
            CallSyncEngine.onCallActivity(this);
        }
        dispatchPostCallReviewToWebView(getApplicationContext());
        if (bridge == null || bridge.getWebView() == null) return;
        try {
            bridge
                .getWebView()
                .evaluateJavascript(
                    "window.dispatchEvent(new Event('gb-app-foreground'));",
                    null
                );
        } catch (RuntimeException ignored) {}
    }

    /**
     * Acts only after markLeavingForExternalApp. The flag is consumed first, so a single return
     * recovers once. The resumed event follows 350 ms later, after any reload has been issued.
     */
    private void onAppReturnedToForeground() {
        if (!pendingExternalReturn) return;
        pendingExternalReturn = false;
        Log.d(TAG, "resume from external app (dialer)");
        recoverBlankWebViewAfterDialer();
        mainHandler.postDelayed(this::notifyJsAppResumed, 350);
    }

    private void notifyJsAppResumed() {
        if (bridge == null || bridge.getWebView() == null) return;
        try {
            bridge
                .getWebView()
                .evaluateJavascript(
                    "window.dispatchEvent(new Event('gb-native-app-resumed'));",
                    null
                );
        } catch (RuntimeException ignored) {}
    }

    /**
     * Reloads the last good app URL when the WebView shows nothing (null, empty or about:blank),
     * shows a tel or mailto URL, or holds a URL that fails to parse. Any other page is left as it
     * is.
     */
    private void recoverBlankWebViewAfterDialer() {
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView wv = bridge.getWebView();
        String current = wv.getUrl();
        if (current == null || current.isEmpty() || "about:blank".equals(current)) {
            wv.loadUrl(readLastGoodWebUrl());
            return;
        }
        try {
            Uri uri = Uri.parse(current);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if ("tel".equals(scheme) || "mailto".equals(scheme)) {
                wv.loadUrl(readLastGoodWebUrl());
                return;
            }
            String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
            isAppWebHost(host);
        } catch (RuntimeException ignored) {
            wv.loadUrl(readLastGoodWebUrl());
        }
    }

    /**
     * Runs on every start, so settings, user agent and cookie rules are reapplied each time, while
     * the clients are attached once. clearCache(true) also removes disk files, and only on the
     * first start of this instance. It returns early if the bridge or its WebView is missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (bridge == null || bridge.getWebView() == null) return;
        WebView wv = bridge.getWebView();

        if (!clearedWebCacheThisInstance) {
            clearedWebCacheThisInstance = true;
            wv.clearCache(true);
        }

        WebSettings settings = wv.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // Compatibility mode lets a secure page load some insecure subresources, following
        // WebView's own rules for that mode.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString(
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 TelsaRixCRM/1.9.65"
        );

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView only; the global accept flag is set
        // just before.
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        attachExternalLinkHandlerOnce(wv);
        attachPaymentPopupHandlerOnce(wv);
        // Gives the nav controller the current URL before the button state is refreshed, since
        // navigation events may not fire again after a restart.
        getNativeAppNavController().onMainFrameUrl(wv.getUrl());
        refreshNativeBackChrome();
    }

    /**
     * The flag is set at once on the calling thread. The URL is read on the UI thread because
     * WebView.getUrl must be called there. Any failure is logged and swallowed, so the caller can
     * still open the external app.
     */
    public void markLeavingForExternalApp() {
        pendingExternalReturn = true;
        runOnUiThread(()
            -> {
            try {
                if (bridge != null && bridge.getWebView() != null) {
                    saveLastGoodWebUrl(bridge.getWebView().getUrl());
                }
            } catch (Throwable t) {
                Log.w(TAG, "markLeavingForExternalApp failed (handled)", t);
            }
        });
    }

    /**
     * Returns the saved URL only if its host passes isAppWebHost. For example, a saved URL on
     * another host, an empty value or an unparsable one all give APP_LOGIN_URL.
     */
    private String readLastGoodWebUrl() {
        SharedPreferences prefs = getSharedPreferences(PREFS_WEB, MODE_PRIVATE);
        String saved = prefs.getString(KEY_LAST_URL, "");
        if (saved != null && !saved.isEmpty()) {
            try {
                Uri uri = Uri.parse(saved);
                String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
                if (isAppWebHost(host)) {
                    return saved;
                }
            } catch (Exception ignored) {}
        }
        return APP_LOGIN_URL;
    }

    /**
     * Saves only http(s) URLs on the app host whose lowercased path starts with /app or /login.
     * "/app/leads" and "/Login" are saved; "/saas/x" and about:blank are not. apply writes in the
     * background, so a crash right after may lose the value.
     */
    public void saveLastGoodWebUrl(String url) {
        if (url == null || url.isEmpty() || "about:blank".equals(url)) return;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if (!"http".equals(scheme) && !"https".equals(scheme)) return;
            String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
            if (!isAppWebHost(host)) return;
            String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
            if (!path.startsWith("/app") && !"/login".equals(path) && !path.startsWith("/login")) {
                return;
            }
            getSharedPreferences(PREFS_WEB, MODE_PRIVATE).edit().putString(KEY_LAST_URL, url)
                .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Each window.open gets a new WebView with the payment/deep-link handler and a fixed user
     * agent, laid over the app until it closes. Returning true tells the WebView that the window
     * was created.
     */
    private void attachPaymentPopupHandlerOnce(WebView wv) {
        // When the bridge is null the flag is not set, so a later onStart tries again.
        if (webChromeClientAttached || bridge == null) return;
        webChromeClientAttached = true;
        WebChromeClient chromeClient = new BridgeWebChromeClient(bridge) {
            @Override
            public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg
            ) {
                // Each window.open gets a fresh WebView; its page cannot open further windows
                // through onCreateWindow, because it has its own plain WebChromeClient.
                WebView popup = new WebView(view.getContext());
                WebSettings ps = popup.getSettings();
                ps.setJavaScriptEnabled(true);
                ps.setDomStorageEnabled(true);
                ps.setJavaScriptCanOpenWindowsAutomatically(true);
                ps.setUserAgentString(RAZORPAY_WEBVIEW_USER_AGENT);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                        WebView view,
                        WebResourceRequest request
                    ) {
                        // The request overload is used on newer platform levels and the string
                        // overload on older ones, so both send payment and deep links to the same
                        // helper. Returning true stops the popup from loading that URL itself.
                        if (request != null
                            && RazorpayUpiHelper.handlePaymentOrDeepLink(
                                MainActivity.this,
                                view,
                                request.getUrl()
                            )) {
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (RazorpayUpiHelper.handlePaymentOrDeepLink(
                            MainActivity.this,
                            view,
                            url != null ? Uri.parse(url) : null
                        )) {
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                // The popup is shown over the app until its page closes it, and is then destroyed.
                ((ViewGroup) view.getParent()).addView(popup, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                popup.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        ((ViewGroup) window.getParent()).removeView(window);
                        // Destroyed after removal from its parent, which releases the WebView's
                        // resources.
                        window.destroy();
                    }
                });
                // The new WebView must be set on the transport and the message sent back, or
                // window.open in the page receives no window.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        };
        wv.setWebChromeClient(chromeClient);
    }

    private void attachExternalLinkHandlerOnce(WebView wv) {
        if (webViewClientAttached) return;
        webViewClientAttached = true;
        // Extends Capacitor's client, so every override calls super and keeps the bridge's own
        // loading behaviour.
        BridgeWebViewClient bridgeWebViewClient = new BridgeWebViewClient(bridge) {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url != null && !url.isEmpty()) {
                    saveLastGoodWebUrl(url);
                    getNativeAppNavController().onMainFrameUrl(url);
                    refreshNativeBackChrome();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url != null && !url.isEmpty()) {
                    getNativeAppNavController().onMainFrameUrl(url);
                    refreshNativeBackChrome();
                }
            }

            // Payment and deep links are checked first for any frame. External opening applies
            // only to main-frame navigations, so an embedded frame's links stay in that frame.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null
                    && RazorpayUpiHelper.handlePaymentOrDeepLink(
                        MainActivity.this,
                        view,
                        request.getUrl()
                    )) {
                    return true;
                }
                if (request != null && request.isForMainFrame()) {
                    Uri uri = request.getUrl();
                    if (shouldOpenExternally(uri)) {
                        openExternalUri(uri);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // The string overload carries no frame information, so the external-opening check
            // applies to every URL it sees.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (RazorpayUpiHelper.handlePaymentOrDeepLink(
                    MainActivity.this,
                    view,
                    url != null ? Uri.parse(url) : null
                )) {
                    return true;
                }
                if (shouldOpenExternally(url != null ? Uri.parse(url) : null)) {
                    openExternalUri(Uri.parse(url));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Returning true tells the WebView the renderer loss was handled, so the app process
            // is not killed with it. The fallback URL is read at once; the activity is recreated
            // 400 ms later.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w(TAG, "WebView renderer gone — soft recover");
                try {
                    final String fallback = readLastGoodWebUrl();
                    mainHandler.postDelayed(
                        () -> {
                            try {
                                // A WebView whose renderer is gone cannot load again: recreating
                                // the activity destroys it and builds a new one, which opens the
                                // fallback.
                                rendererRecoveryUrl = fallback;
                                recreate();
                            } catch (RuntimeException loadErr) {
                                Log.e(TAG, "recover load failed", loadErr);
                            }
                        },
                        400
                    );
                } catch (RuntimeException ignored) {}
                return true;
            }
        };
        wv.setWebViewClient(bridgeWebViewClient);
    }

    /**
     * Accepts only http(s) URLs on the app host. Any other scheme, or a parse failure, gives
     * false.
     */
    private boolean isAppWebUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
            String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
            return isAppWebHost(host);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Matches the exact host or any subdomain. The leading dot in the suffix check means a host
     * that only ends in the same letters without a dot does not match.
     */
    private boolean isAppWebHost(String host) {
        if (host == null || host.isEmpty()) return false;
        return "crm-portal.example".equals(host) || host.endsWith(".crm-portal.example");
    }

    /**
     * Checks are in order and the first match wins. Blob, data and scheme-less URLs stay. Mailto,
     * tel and whatsapp open outside. On localhost only PDFs and downloads open outside. On the app
     * host, PDFs, chat media, storage, downloads and attachments open outside before the /app and
     * /login paths are kept. Example: "/app/x/report.pdf" opens outside, "/loginx" falls through
     * and opens outside, and any other http(s) host opens outside.
     */
    private boolean shouldOpenExternally(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null || "blob".equals(scheme) || "data".equals(scheme)) return false;
        if ("mailto".equals(scheme) || "tel".equals(scheme) || "whatsapp".equals(scheme)) return true;
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
            if (path.endsWith(".pdf") || path.contains("/download")) return true;
            return false;
        }
        if ("crm-portal.example".equals(host) || host.endsWith(".crm-portal.example")) {
            if (path.endsWith(".pdf")) return true;
            if (path.contains("/public/wa-chat-media/")) return true;
            if (path.contains("/storage/")) return true;
            if (path.contains("/download") || path.contains("attachment")) return true;
            if (path.startsWith("/app") || "/login".equals(path) || path.startsWith("/login/")) {
                return false;
            }
            if (path.startsWith("/saas") || path.startsWith("/crm") || path.startsWith("/api")) {
                return true;
            }
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if ("localhost".equals(host) || "127.0.0.1".equals(host)) return false;
            return true;
        }
        return false;
    }

    /**
     * The app is marked as leaving before the handoff, so the next resume runs blank-page
     * recovery. Failures, such as no app that can handle the URI, are swallowed.
     */
    private void openExternalUri(Uri uri) {
        try {
            markLeavingForExternalApp();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    public void requestAllPermissions() {
        requestAllPermissions(null);
    }

    /**
     * While a flow is running, a new non-null callback replaces the stored one and the call
     * returns without restarting. Otherwise the flow starts over from the first batch.
     */
    public void requestAllPermissions(Consumer<JSObject> onComplete) {
        if (permissionFlowRunning) {
            if (onComplete != null) {
                pendingPermissionCallback = onComplete;
            }
            return;
        }
        permissionFlowRunning = true;
        pendingPermissionCallback = onComplete;
        currentBatchIndex = 0;
        startNextPermissionBatch();
    }

    /**
     * Reports each tracked permission as "granted" or "denied" without asking the user.
     */
    public JSObject checkAllPermissions() {
        JSObject permissions = new JSObject();
        for (String permission : allTrackedPermissions()) {
            permissions.put(
                permission,
                ContextCompat.checkSelfPermission(this, permission)
                    == PackageManager.PERMISSION_GRANTED
                    ? "granted"
                    : "denied"
            );
        }
        return permissions;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Every result for this request code moves on to the next batch 350 ms later, whether the
        // user granted or denied, so a denial never stops the flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        mainHandler.postDelayed(this::startNextPermissionBatch, 350);
    }

    /**
     * Skips any batch whose permissions are already all granted, and asks only for the missing
     * ones in a batch. It returns while a dialog is open and resumes from
     * onRequestPermissionsResult. Example: on Android 13 with notifications granted, batch 0 is
     * skipped and camera plus microphone are requested.
     */
    private void startNextPermissionBatch() {
        while (currentBatchIndex < permissionBatches.size()) {
            String[] batch = permissionBatches.get(currentBatchIndex++);
            List<String> pending = new ArrayList<>();
            for (String permission : batch) {
                if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                    pending.add(permission);
                }
            }
            if (!pending.isEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    pending.toArray(new String[0]),
                    PERMISSION_REQUEST
                );
                return;
            }
        }
        finishPermissionFlow();
    }

    /**
     * The callback slot is cleared before the callback is invoked, so a callback that starts a new
     * flow is not overwritten. The result is {"granted":[...],"denied":[...]}, built from current
     * states. The automatic flow has no callback and only clears the running flag.
     */
    private void finishPermissionFlow() {
        permissionFlowRunning = false;
        if (pendingPermissionCallback == null) return;
        Consumer<JSObject> callback = pendingPermissionCallback;
        pendingPermissionCallback = null;
        JSObject result = new JSObject();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : allTrackedPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        result.put("granted", new JSONArray(granted));
        result.put("denied", new JSONArray(denied));
        callback.accept(result);
    }

    /**
     * Android 13 and later request notifications, then camera with microphone, then the three
     * media-read permissions; earlier versions request camera with microphone, then storage read.
     * Android 12 and later add Bluetooth connect as a last batch.
     */
    private static List<String[]> buildPermissionBatches() {
        List<String[]> batches = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            batches.add(new String[] {Manifest.permission.POST_NOTIFICATIONS});
            batches.add(
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
            );
            batches.add(
                new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO,
                }
            );
        } else {
            batches.add(
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
            );
            batches.add(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            batches.add(new String[] {Manifest.permission.BLUETOOTH_CONNECT});
        }
        return batches;
    }

    /**
     * A LinkedHashMap keeps insertion order and drops duplicates; only its keys are used. The set
     * matches the permissions in buildPermissionBatches, in a different order.
     */
    private static List<String> allTrackedPermissions() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            map.put(Manifest.permission.POST_NOTIFICATIONS, true);
            map.put(Manifest.permission.READ_MEDIA_IMAGES, true);
            map.put(Manifest.permission.READ_MEDIA_VIDEO, true);
            map.put(Manifest.permission.READ_MEDIA_AUDIO, true);
        } else {
            map.put(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        }
        map.put(Manifest.permission.CAMERA, true);
        map.put(Manifest.permission.RECORD_AUDIO, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            map.put(Manifest.permission.BLUETOOTH_CONNECT, true);
        }
        return new ArrayList<>(map.keySet());
    }

    /**
     * Runs on every onCreate. Creating a channel whose id already exists does not change its
     * importance or sound, so the settings here take hold only when the channel is first created.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            "telsarix_chat",
            "Chat messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("WhatsApp and CRM chat notifications");
        channel.enableVibration(true);
        channel.enableLights(true);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.setSound(
            soundUri,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
