package com.telsarix.crm;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * Android hands the number of an incoming call here. It is saved to ScreenedNumberStore, for
 * IncomingNumberResolver when the phone-state broadcast leaves the number out, and the call is let
 * through unchanged.
 */
public class IncomingCallScreeningService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details callDetails) {
        // From Q the service also sees outgoing calls; only incoming numbers are kept.
        boolean incoming = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING;
        Uri handle = callDetails.getHandle();
        if (incoming && handle != null) {
            ScreenedNumberStore.save(this, handle.getSchemeSpecificPart());
        }
        respondToCall(callDetails, new CallResponse.Builder().build());
    }
}
