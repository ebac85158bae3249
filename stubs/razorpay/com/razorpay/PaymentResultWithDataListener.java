/*
 * Stand-in for the payment SDK's result listener (not the real library): the two answers a
 * checkout can give to the activity.
 */
package com.razorpay;

public interface PaymentResultWithDataListener {

    void onPaymentSuccess(String paymentId, PaymentData paymentData);

    void onPaymentError(int code, String response, PaymentData paymentData);
}
