/*
 * Calls the RazorpayCheckout plugin as the page would, through AppHarness.call on the activity's
 * bridge, and checks the JSON answer the page receives. One case leaves the checkout to answer
 * alone and gets an unpaid error. Another injects onPaymentSuccess on the main looper while the
 * plugin's pendingCall waits. The rest hand link URLs to the WebViewClient of the main WebView or
 * of a popup created by its WebChromeClient, then read the started intents and loaded URLs. setUp
 * empties the started-activity queue first, so each check sees only what the test launched.
 */
package com.telsarix.crm;

import static com.telsarix.crm.AppHarness.webRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.razorpay.PaymentData;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's checkout through the bridge, the paid answer, and UPI / intent links. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * UPI pay link used both on the main page and in the popup.
     */
    private static final String UPI = "upi://pay?pa=shop@bank&pn=Shop&am=499.00&cu=INR";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = AppHarness.start();
        webView = activity.getBridgeWebView();
        ShadowActivity shadow = shadowOf(activity);
        // Each getNextStartedActivity call removes one intent, so the loop ends once the queue is
        // empty.
        while (shadow.getNextStartedActivity() != null) {
            // drop what the start itself launched
        }
    }

    @Test
    public void checkoutAnswersUnpaidAndThePageCallIsRejected() throws Exception {
        // URL loaded at start, compared at the end to show the page was neither reloaded nor
        // replaced.
        String page = shadowOf(webView).getLastLoadedUrl();

        JSONObject answer = AppHarness.call(activity, "RazorpayCheckout", "open", checkoutOptions());

        // With no payment result the answer is unpaid: error code "0" and a message containing
        // "cancelled", with nothing started and the activity left open.
        assertFalse(answer.getBoolean("success"));
        JSONObject error = answer.getJSONObject("error");
        assertEquals("0", error.getString("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("cancelled"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void paidAnswerResolvesThePageCallWithIdsAndSignature() throws Exception {
        RazorpayCheckoutPlugin plugin =
            (RazorpayCheckoutPlugin) activity.getBridge().getPlugin("RazorpayCheckout").getInstance();
        Handler main = new Handler(Looper.getMainLooper());
        // Pays once the page's call waits, before the stand-in's own unpaid answer runs.
        main.post(new Runnable() {
            @Override
            public void run() {
                // Re-posts itself on each turn of the main looper until pendingCall is set.
                if (plugin.pendingCall == null) {
                    main.post(this);
                    return;
                }
                activity.onPaymentSuccess("pay_T100", new PaymentData("pay_T100", "order_T7", "sig_abc"));
            }
        });

        JSONObject answer = AppHarness.call(activity, "RazorpayCheckout", "open", checkoutOptions());

        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        // All three values come from the PaymentData passed to onPaymentSuccess above: payment id,
        // order id and signature.
        assertEquals("pay_T100", data.getString("paymentId"));
        assertEquals("order_T7", data.getString("orderId"));
        assertEquals("sig_abc", data.getString("signature"));
        // The stand-in's later unpaid answer finds no call waiting and is dropped.
        AppHarness.idle(100);
        assertNull(plugin.pendingCall);
    }

    @Test
    public void upiLinksGoToTheUpiAppFromThePageAndFromAPopup() {
        String page = shadowOf(webView).getLastLoadedUrl();
        // true means the WebView does not load the link itself; instead an ACTION_VIEW intent for
        // the same URI must be started.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, webRequest(UPI, true)));
        assertView(UPI);

        // onCreateWindow receives a message whose obj is a WebViewTransport; the chrome client
        // puts the new popup WebView into it, and getWebView reads it back.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(webView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        assertTrue(popup.getWebViewClient().shouldOverrideUrlLoading(popup, webRequest(UPI, true)));
        assertView(UPI);

        // Neither the popup nor the main page loaded anything for the UPI link.
        assertNull(shadowOf(popup).getLastLoadedUrl());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void intentLinkWithNoAppLoadsItsFallbackAndHttpsStaysInTheWebView() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity matches a started intent, as on a phone without that app.
        shadowOf(activity.getApplication()).checkActivities(true);
        String fallback = "https://crm-portal.example/app/billing/upi-help";
        // The fallback URL is percent-encoded inside the intent URI; the WebView must load it
        // decoded.
        String link = "intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.example.noupiapp;"
            + "S.browser_fallback_url=" + Uri.encode(fallback) + ";end";

        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, webRequest(link, true)));
        assertEquals(fallback, shadowOf(webView).getLastLoadedUrl());

        String https = "https://crm-portal.example/app/billing";
        // false leaves the https page to the WebView itself, and no activity is started.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, webRequest(https, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertView(String uri) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getDataString());
    }

    private static JSObject checkoutOptions() {
        JSObject options = new JSObject();
        options.put("key", "key_test_standin");
        options.put("order_id", "order_T7");
        options.put("amount", 49900);
        options.put("currency", "INR");
        return options;
    }
}
