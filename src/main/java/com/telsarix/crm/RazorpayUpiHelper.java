package com.telsarix.crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands payment and app deep links (upi:, intent: and the UPI apps' own schemes) from the WebView
 * to the app that handles them. Web and in-page schemes, and those MainActivity routes itself,
 * are left alone (false).
 */
final class RazorpayUpiHelper {

    private static final String TAG = "TelsaRixCRM";
    private static final Set<String> NOT_HANDLED = new HashSet<>(Arrays.asList(
        "http", "https", "blob", "data", "tel", "mailto", "whatsapp", "about", "javascript", "file", "content"
    ));

    private RazorpayUpiHelper() {}

    static boolean handlePaymentOrDeepLink(Activity activity, WebView webView, Uri uri) {
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase();
        if (NOT_HANDLED.contains(scheme)) return false;

        if ("intent".equals(scheme)) {
            Intent intent;
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                Log.d(TAG, "bad intent link", e);
                return true;
            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null && !fallback.trim().isEmpty() && webView != null) {
                    webView.loadUrl(fallback.trim());
                }
            }
            return true;
        }

        // upi: and the UPI apps' own schemes go to the app that handles them.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no app for " + scheme + ": link", e);
        }
        return true;
    }
}
