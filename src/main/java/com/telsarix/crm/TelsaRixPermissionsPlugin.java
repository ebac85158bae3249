package com.telsarix.crm;

import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's door to MainActivity's own permission flow.
 */
@CapacitorPlugin(name = "TelsaRixPermissions")
public class TelsaRixPermissionsPlugin extends Plugin {

    /** Resolves with "granted" or "denied" for each tracked permission. */
    @PluginMethod
    public void checkAllPermissions(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Activity not available");
            return;
        }
        call.resolve(((MainActivity) getActivity()).checkAllPermissions());
    }

    /** Runs the batch flow on the UI thread and resolves with its granted and denied lists. */
    @PluginMethod
    public void requestAllPermissions(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) {
            call.reject("Activity not available");
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread(() -> activity.requestAllPermissions(call::resolve));
    }
}
