/*
 * Stand-in (not the real library): the type of Checkout.handleActivityResult's last argument, a
 * listener for wallet choices. The app passes null and the stand-in never calls it.
 */
package com.razorpay;

public interface WalletListener {}
