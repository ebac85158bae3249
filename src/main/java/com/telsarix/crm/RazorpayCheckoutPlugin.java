package com.telsarix.crm;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

/**
 * Opens Checkout with the page's options and keeps the page's call until MainActivity hands the
 * result over (deliverSuccess / deliverError). All of it runs on the UI thread.
 */
@CapacitorPlugin(name = "RazorpayCheckout")
public class RazorpayCheckoutPlugin extends Plugin {

    // The page's call waiting for the result; read on the UI thread only.
    PluginCall pendingCall;

    /** The call's data are the checkout options: "key" plus the order options. */
    @PluginMethod
    public void open(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Activity not available");
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> {
            pendingCall = call;
            Checkout checkout = new Checkout();
            checkout.setKeyID(call.getString("key"));
            checkout.open(activity, call.getData());
        });
    }

    void deliverSuccess(String paymentId, PaymentData paymentData) {
        PluginCall call = pendingCall;
        if (call == null) return;
        pendingCall = null;
        JSObject result = new JSObject();
        result.put("paymentId", paymentId);
        result.put("orderId", paymentData != null ? paymentData.getOrderId() : null);
        result.put("signature", paymentData != null ? paymentData.getSignature() : null);
        call.resolve(result);
    }

    void deliverError(int code, String response) {
        PluginCall call = pendingCall;
        if (call == null) return;
        pendingCall = null;
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("response", response);
        call.reject(response, String.valueOf(code), data);
    }
}
