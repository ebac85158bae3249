/*
 * Stand-in for the payment SDK's Checkout (not the real library): a billing stand-in that always
 * answers unpaid. open() never starts a payment screen; it reports a cancelled payment to the
 * activity's PaymentResultWithDataListener through onPaymentError. No key, setting or start makes
 * it report a success.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    /** Code this stand-in reports with every answer: the payment was cancelled, nothing was paid. */
    public static final int PAYMENT_CANCELLED = 0;

    private String keyId;

    /** Nothing to warm up in the stand-in. */
    public static void preload(Context context) {}

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    /** Always answers unpaid, on the main looper after the caller returns. */
    public void open(final Activity activity, JSONObject options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity instanceof PaymentResultWithDataListener) {
                JSONObject response = new JSONObject();
                try {
                    response.put("code", PAYMENT_CANCELLED);
                    response.put("description", "Payment cancelled (billing stand-in: unpaid)");
                } catch (Exception ignored) {
                }
                ((PaymentResultWithDataListener) activity).onPaymentError(
                    PAYMENT_CANCELLED, response.toString(), new PaymentData(null, null, null));
            }
        });
    }

    /** The stand-in starts no payment screen, so there is never a result to route. */
    public static void handleActivityResult(
        Activity activity,
        int requestCode,
        int resultCode,
        Intent data,
        PaymentResultWithDataListener listener,
        WalletListener walletListener
    ) {}
}
