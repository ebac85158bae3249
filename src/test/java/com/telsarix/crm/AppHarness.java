package com.telsarix.crm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the host does and talks to its plugins the way the web layer does. */
final class AppHarness {

    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    private static ActivityController<MainActivity> controller;

    private AppHarness() {}

    static MainActivity start() {
        return start(null);
    }

    /** A created, started, resumed and visible MainActivity, launched with the given intent. */
    static MainActivity start(Intent intent) {
        // Capacitor's Bridge asks for the WebView package; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(0);
        return controller.get();
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> controller() {
        return controller;
    }

    /** Advances the main looper clock by ms and runs all that is due. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends {"type":"message",...} to the bridge's MessageHandler.postMessage as the web layer
     * does, and returns the answer that the bridge sends back: {"success":true,"data":{...}} or
     * {"success":false,"error":{"message":...}}.
     */
    static JSONObject call(MainActivity activity, String pluginId, String method, JSObject options) {
        RecordingMessageHandler handler = install(activity.getBridge());
        String callbackId = String.valueOf(CALLBACK_IDS.incrementAndGet());
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", method);
        message.put("options", options != null ? options : new JSObject());
        handler.postMessage(message.toString());
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject answer = handler.answers.remove(callbackId);
            if (answer != null) return answer;
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("no answer from " + pluginId + "." + method);
    }

    /** Plugin options from key/value pairs, as the page passes them. */
    static JSObject opts(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /** The data of a call's answer, which must be a success. */
    static JSONObject data(JSONObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** The message of a call's answer, which must be a rejection. */
    static String error(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** A GET request for a WebViewClient, as the WebView hands it over for a link. */
    static WebResourceRequest webRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static RecordingMessageHandler install(Bridge bridge) {
        try {
            Field field = Bridge.class.getDeclaredField("msgHandler");
            field.setAccessible(true);
            Object current = field.get(bridge);
            if (current instanceof RecordingMessageHandler) return (RecordingMessageHandler) current;
            RecordingMessageHandler handler = new RecordingMessageHandler(bridge, bridge.getWebView());
            field.set(bridge, handler);
            return handler;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The bridge's own MessageHandler, which also keeps each answer it sends to the page. */
    static final class RecordingMessageHandler extends MessageHandler {
        final Map<String, JSONObject> answers = new ConcurrentHashMap<>();

        RecordingMessageHandler(Bridge bridge, WebView webView) {
            super(bridge, webView, null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                JSONObject answer = new JSONObject().put("success", error == null);
                if (error != null) answer.put("error", new JSONObject(error.toString()));
                else answer.put("data", success != null ? new JSONObject(success.toString()) : new JSONObject());
                answers.put(call.getCallbackId(), answer);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
            super.sendResponseMessage(call, success, error);
        }
    }
}
