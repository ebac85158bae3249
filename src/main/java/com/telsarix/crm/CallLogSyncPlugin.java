/*
 * Exposes call-log access and permission handling to the web layer as the Capacitor plugin
 * "CallLogSync". Permission requests run as a chain: call log first, then phone state through
 * `permissionsCallback`, and both paths end in `resolvePermissionResult`. That method reports both
 * flags and starts `CallSyncEngine.onAppReady` once both are granted. `getRecentCalls` requires
 * both permissions, reads rows through `CallLogHelper`, and copies each one into a JS object with
 * fixed defaults so the web side always sees the same keys.
 */
package com.telsarix.crm;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * The aliases "callLog" and "phoneState" are the strings passed to `requestPermissionForAlias`
 * below, so renaming one here means changing those calls too.
 */
@CapacitorPlugin(
        name = "CallLogSync",
        permissions = {
                @Permission(alias = "callLog", strings = { Manifest.permission.READ_CALL_LOG }),
                @Permission(alias = "phoneState", strings = { Manifest.permission.READ_PHONE_STATE })
        }
)
public class CallLogSyncPlugin extends Plugin {

    // Reports the current state without prompting; "granted" is true only when both permissions
    // are held.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        boolean callLogOk = hasCallLogPermission();
        boolean phoneStateOk = hasPhoneStatePermission();
        ret.put("granted", callLogOk && phoneStateOk);
        ret.put("call_log_granted", callLogOk);
        ret.put("phone_state_granted", phoneStateOk);
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // On this early path the result carries only "granted", without the per-permission flags,
        // and `CallSyncEngine.onAppReady` is not called.
        if (hasCallLogPermission() && hasPhoneStatePermission()) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // Call log is requested first and its callback then asks for phone state. When only phone
        // state is missing, the request goes straight to `phoneStateCallback`.
        if (!hasCallLogPermission()) {
            requestPermissionForAlias("callLog", call, "permissionsCallback");
        } else {
            requestPermissionForAlias("phoneState", call, "phoneStateCallback");
        }
    }

    // Runs after the call-log dialog whatever the user chose, and still asks for phone state if
    // call log was denied. The final result then reports `call_log_granted` false.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        if (!hasPhoneStatePermission()) {
            requestPermissionForAlias("phoneState", call, "phoneStateCallback");
            return;
        }
        resolvePermissionResult(call);
    }

    @PermissionCallback
    private void phoneStateCallback(PluginCall call) {
        resolvePermissionResult(call);
    }

    // Shared end of both callback paths. Sync is started only when both permissions are held, for
    // example not when call log was denied but phone state granted.
    private void resolvePermissionResult(PluginCall call) {
        JSObject ret = new JSObject();
        boolean callLogOk = hasCallLogPermission();
        boolean phoneStateOk = hasPhoneStatePermission();
        ret.put("granted", callLogOk && phoneStateOk);
        ret.put("call_log_granted", callLogOk);
        ret.put("phone_state_granted", phoneStateOk);
        if (callLogOk && phoneStateOk) {
            CallSyncEngine.onAppReady(getContext());
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getRecentCalls(PluginCall call) {
        // Rejects unless both permissions are held, matching the "granted" rule in
        // `checkPermissions`.
        if (!hasCallLogPermission() || !hasPhoneStatePermission()) {
            call.reject("Call log permission not granted");
            return;
        }

        // The default window is the last six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms before now.
        long defaultSinceMs = System.currentTimeMillis() - (6L * 60L * 60L * 1000L);
        long sinceMs = call.getLong("since_ms", defaultSinceMs);
        int limit = call.getInt("limit", 25);
        // Clamps the limit to 1..50: 0 becomes 1, 100 becomes 50, and the default 25 is kept.
        limit = Math.min(Math.max(limit, 1), 50);

        List<JSONObject> rows = CallLogHelper.readRecentCalls(getContext(), sinceMs, limit);
        JSArray payload = new JSArray();
        for (JSONObject row : rows) {
            JSObject item = new JSObject();
            // Defaults keep every key present with a stable type. A row without a direction is
            // reported as "inbound" and a missing duration as 0.
            item.put("device_call_id", row.optString("device_call_id", ""));
            item.put("device_installation_id", row.optString("device_installation_id", ""));
            item.put("phone", row.optString("phone", ""));
            // "is_private" is added only when true, so the web side sees the key missing rather
            // than false.
            if (row.optBoolean("is_private", false)) {
                item.put("is_private", true);
            }
            item.put("direction", row.optString("direction", "inbound"));
            item.put("call_type", row.optString("call_type", ""));
            item.put("duration_sec", row.optInt("duration_sec", 0));
            item.put("started_at", row.optString("started_at", ""));
            item.put("ended_at", row.optString("ended_at", ""));
            // The account id and SIM label are copied only when the row has them, so their absence
            // stays visible to the caller.
            if (row.has("phone_account_id")) {
                item.put("phone_account_id", row.optString("phone_account_id", ""));
            }
            if (row.has("sim_label")) {
                item.put("sim_label", row.optString("sim_label", ""));
            }
            payload.put(item);
        }

        JSObject ret = new JSObject();
        ret.put("calls", payload);
        call.resolve(ret);
    }

    // `ContextCompat` makes this check behave the same on all API levels.
    private boolean hasCallLogPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
