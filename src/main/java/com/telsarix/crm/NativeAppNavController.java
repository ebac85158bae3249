/*
 * Tracks the WebView's current route and routes hardware back presses to the web app. While
 * polling is on, a chain of main-looper callbacks evaluates path plus query about every 280 ms.
 * Each result updates lastObservedPath and asks MainActivity to refresh its back chrome.
 * handleBackPress calls the page's back function and sets backBusy with a time limit, and
 * finishBackBusy clears it after a delay. startRoutePolling and stopRoutePolling bracket the
 * chain; stopping also drops any pending busy reset.
 */
package com.telsarix.crm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

/**
 * SPA back navigation: observes the WebView route and triggers the in-app back handler
 * exposed by the web app.
 */
final class NativeAppNavController {
    private static final String TAG = "TelsaRixNativeNav";
    /**
     * Back presses within 320 ms of an accepted one are swallowed; finishBackBusy clears the flag
     * 40 ms after this window.
     */
    private static final long BACK_DEBOUNCE_MS = 320L;

    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String lastObservedPath = "";
    private boolean backBusy = false;
    private long backBusyUntilMs = 0L;
    private boolean routePollRunning = false;

    NativeAppNavController(MainActivity activity) {
        this.activity = activity;
    }

    void startRoutePolling(WebView webView) {
        // The guard keeps a second poll chain from starting alongside the first.
        if (routePollRunning || webView == null) {
            return;
        }
        routePollRunning = true;
        pollRoute(webView);
    }

    void stopRoutePolling() {
        routePollRunning = false;
        // Removes every pending callback, including a queued backBusy reset; the backBusyUntilMs
        // check in handleBackPress still lets that flag expire.
        handler.removeCallbacksAndMessages(null);
    }

    private void pollRoute(WebView webView) {
        if (!routePollRunning || webView == null) {
            return;
        }
        try {
            webView.evaluateJavascript(
                "(function(){try{return window.location.pathname+window.location.search||'';}catch(e){return '';}})();",
                value -> {
                    // A result can arrive after stop, and this check prevents the chain from
                    // rescheduling itself.
                    if (!routePollRunning) {
                        return;
                    }
                    String path = unwrapJsString(value);
                    // Non-app paths such as /login are kept too, so the back chrome hides there.
                    if (path != null && !path.isEmpty()) {
                        onPathObserved(path);
                    }
                    // The next poll is scheduled only from this callback, so at most one
                    // evaluation is in flight at a time.
                    handler.postDelayed(() -> pollRoute(webView), 280L);
                }
            );
        } catch (RuntimeException e) {
            Log.w(TAG, "route poll failed", e);
            // If evaluateJavascript throws, the chain retries after 500 ms instead of ending.
            handler.postDelayed(() -> pollRoute(webView), 500L);
        }
    }

    /**
     * evaluateJavascript returns JSON-encoded text, so "\"/app/leads\"" becomes /app/leads. Only
     * escaped slashes are unescaped; other escapes stay as they are.
     */
    private static String unwrapJsString(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1).replace("\\/", "/");
        }
        return trimmed;
    }

    /**
     * Only true or 1, quoted or bare, count as true; for example "\"yes\"" gives false.
     */
    private static boolean jsEvalTruthy(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equals(trimmed) || "0".equals(trimmed) || "false".equals(trimmed)) {
            return false;
        }
        String unwrapped = unwrapJsString(trimmed);
        return "1".equals(unwrapped) || "true".equals(unwrapped);
    }

    /**
     * The back chrome is refreshed on every observation, not only when the path changes, which
     * means once per poll.
     */
    void onPathObserved(String path) {
        String normalized = NativeAppNavStack.normalizePath(path);
        if (normalized.isEmpty()) {
            return;
        }
        if (!normalized.equals(lastObservedPath)) {
            Log.d(TAG, "path " + lastObservedPath + " -> " + normalized);
            lastObservedPath = normalized;
        }
        activity.refreshNativeBackChrome();
    }

    void onMainFrameUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        onPathObserved(NativeAppNavStack.normalizePath(url));
    }

    /**
     * Returning true means the press was consumed; false lets the caller apply the default back
     * behavior.
     */
    boolean handleBackPress() {
        long now = System.currentTimeMillis();
        // A busy flag whose time has passed no longer blocks, so a lost reset cannot lock back
        // presses for good.
        if (backBusy && now < backBusyUntilMs) {
            return true;
        }
        WebView webView = activity.getBridgeWebView();
        if (webView == null) {
            return false;
        }
        // Before the first poll, the WebView's own URL stands in for the observed path.
        String current = lastObservedPath;
        if (current == null || current.isEmpty()) {
            current = NativeAppNavStack.normalizePath(webView.getUrl());
        }
        // Tab roots and paths outside /app return false, so the system handles back on them.
        if (!NativeAppNavStack.shouldOfferNativeBack(current)) {
            return false;
        }
        backBusy = true;
        backBusyUntilMs = now + BACK_DEBOUNCE_MS;
        Log.d(TAG, "native back from " + current + " (js trail)");
        try {
            webView.evaluateJavascript(
                "(function(){try{if(typeof window.__gbNativePerformBack==='function'){return window.__gbNativePerformBack()?true:false;}return false;}catch(e){return false;}})();",
                result -> {
                    Log.d(TAG, "spa back js result=" + result);
                    if (!jsEvalTruthy(result)) {
                        Log.w(TAG, "js back returned false");
                    }
                    finishBackBusy();
                }
            );
        } catch (RuntimeException e) {
            Log.e(TAG, "spa back evaluate failed", e);
            finishBackBusy();
        }
        // The press counts as consumed even when the page reports false; that outcome is only
        // logged.
        return true;
    }

    /**
     * The chrome is refreshed now, and again after the delayed reset, so it reflects the flag in
     * both states.
     */
    private void finishBackBusy() {
        activity.refreshNativeBackChrome();
        handler.postDelayed(() -> {
            backBusy = false;
            activity.refreshNativeBackChrome();
        }, BACK_DEBOUNCE_MS + 40L);
    }

    /**
     * Uses the same path source and rule as handleBackPress, so the button is shown only where a
     * press would be consumed.
     */
    boolean shouldShowNativeBack() {
        WebView webView = activity.getBridgeWebView();
        String path = lastObservedPath;
        if ((path == null || path.isEmpty()) && webView != null) {
            path = NativeAppNavStack.normalizePath(webView.getUrl());
        }
        return NativeAppNavStack.shouldOfferNativeBack(path);
    }
}
