/*
 * Reacts to phone-state broadcasts to drive the incoming-call prompt and post-call sync. The last
 * seen state is kept in private SharedPreferences so the end of a call can be detected as a move
 * into IDLE. RINGING resolves the number and shows the incoming notice. OFFHOOK and IDLE dismiss
 * it, and a non-idle to IDLE move starts the sync engine plus a background upload and session
 * finalize.
 */
package com.telsarix.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallPhoneStateReceiver extends BroadcastReceiver {

    private static final String TAG = "TelsaRixCRM";
    private static final String PREFS = "telsarix_phone_state";
    private static final String KEY_LAST_STATE = "last_state";

    /**
     * Catches `Throwable` so a failure in any helper is only logged and never escapes the
     * receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleReceive(context, intent);
        } catch (Throwable e) {
            Log.w(TAG, "CallPhoneStateReceiver crashed (handled)", e);
        }
    }

    private void handleReceive(Context context, Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) {
            return;
        }

        Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to IDLE, so with no stored state an IDLE broadcast is not taken as a call
        // ending.
        String lastState = prefs.getString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        // The new state is stored before branching so the next broadcast compares against this
        // one.
        prefs.edit().putString(KEY_LAST_STATE, state).apply();

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String raw = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            String phone = IncomingNumberResolver.resolve(appCtx, raw);
            // The notifier is called only when the resolver returns a non-empty number.
            if (!phone.isEmpty()) {
                IncomingCallNotifier.onRinging(appCtx, phone);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            IncomingCallNotifier.dismiss(appCtx);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            IncomingCallNotifier.dismiss(appCtx);
            // Only a move into IDLE from RINGING or OFFHOOK counts as a call end; RINGING→IDLE (a
            // missed call) triggers sync too, while repeated IDLE broadcasts do not.
            if (!TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
                Log.d(TAG, "phone idle — native call sync engine");
                CallSyncEngine.onCallActivity(appCtx);
                // Upload and finalize run off the receiver's thread, one after the other, with
                // `scheduleAfterCall` starting only after `runAfterCall` returns.
                new Thread(() -> {
                    CallSyncUploader.runAfterCall(appCtx);
                    CrmSessionFinalizer.scheduleAfterCall(appCtx);
                }, "gb-call-sync-idle").start();
            }
        }
    }
}
