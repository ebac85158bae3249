/*
 * Connects the web layer to native call-log sync state. The methods write settings and the sync
 * cursor through CallBackgroundSyncStore and read the queue size from CallSyncQueueDb. They also
 * save or clear a pending CRM call session in CrmPendingSessionStore. Each method catches any
 * Throwable and still resolves the call, reporting failure through "ok" or "ready" fields instead
 * of rejecting.
 */
package com.telsarix.crm;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin: settings and status for native call log background sync.
 */
@CapacitorPlugin(name = "CallBackgroundSync")
public class CallBackgroundSyncPlugin extends Plugin {

    /**
     * Log tag shared by the handled-failure warnings.
     */
    private static final String TAG = "TelsaRixCRM";

    @PluginMethod
    public void updateSettings(PluginCall call) {
        try {
            // Only sync_mode and api_base have fallbacks; a missing token or secret is passed on
            // as null.
            String mode = call.getString("sync_mode", "all_work");
            String fcmToken = call.getString("fcm_token");
            String secret = call.getString("call_sync_secret");
            String apiBase = call.getString("api_base", "https://crm-backend.example");
            // An omitted last_sync_ms reads as NaN, which neither branch below takes, so the
            // stored cursor stays. A positive value is truncated, e.g. 1500.7 becomes 1500.
            double lastSyncMs = call.getData().optDouble("last_sync_ms", Double.NaN);
            boolean resetCursor = call.getBoolean("reset_cursor", false);
            Long effectiveLastSync = null;
            // reset_cursor overrides any given last_sync_ms, and zero or negative values also
            // reset the cursor. For example, last_sync_ms of -5 stores 0.
            if (resetCursor || lastSyncMs <= 0) {
                effectiveLastSync = 0L;
            } else if (lastSyncMs > 0) {
                effectiveLastSync = (long) lastSyncMs;
            }
            // effectiveLastSync stays null only when last_sync_ms was omitted and no reset was
            // requested.
            CallBackgroundSyncStore.update(
                getContext(),
                mode,
                fcmToken,
                secret,
                apiBase,
                effectiveLastSync
            );
            JSObject ret = new JSObject();
            ret.put("ok", true);
            // ready is read after the write, so it reflects the settings just stored.
            ret.put("ready", CallBackgroundSyncStore.isBackgroundSyncReady(getContext()));
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "updateSettings failed (handled)", t);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            ret.put("ready", false);
            // String.valueOf turns a null message into the text "null" instead of dropping the
            // field.
            ret.put("error", String.valueOf(t.getMessage()));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            Context ctx = getContext();
            JSObject ret = new JSObject();
            ret.put("ready", CallBackgroundSyncStore.isBackgroundSyncReady(ctx));
            ret.put("sync_mode", CallBackgroundSyncStore.syncMode(ctx));
            ret.put("last_sync_ms", CallBackgroundSyncStore.lastSyncMs(ctx));
            // The nested catch makes a queue-database failure report 0 pending without losing the
            // rest of the status.
            try {
                ret.put("queue_pending", CallSyncQueueDb.get(ctx).pendingCount());
            } catch (Throwable ignored) {
                ret.put("queue_pending", 0);
            }
            ret.put("permissions_granted", CallLogHelper.hasPermissions(ctx));
            ret.put("last_sync_error", CallBackgroundSyncStore.lastError(ctx));
            call.resolve(ret);
        } catch (Throwable t) {
            // This fallback reply leaves out last_sync_error.
            Log.w(TAG, "getStatus failed (handled)", t);
            JSObject ret = new JSObject();
            ret.put("ready", false);
            ret.put("sync_mode", "off");
            ret.put("last_sync_ms", 0);
            ret.put("queue_pending", 0);
            ret.put("permissions_granted", false);
            call.resolve(ret);
        }
    }

    /** Clear local queue + reset sync cursor. */
    @PluginMethod
    public void resetQueue(PluginCall call) {
        try {
            // The queue is cleared before the cursor reset; if clearing throws, the cursor keeps
            // its old value.
            CallSyncQueueDb.get(getContext()).clearAll();
            CallBackgroundSyncStore.writeLastSyncMs(getContext(), 0L);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "resetQueue failed (handled)", t);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            call.resolve(ret);
        }
    }

    /** Persist a pending CRM call session. */
    @PluginMethod
    public void setPendingCrmSession(PluginCall call) {
        try {
            Integer callLogId = call.getInt("call_log_id");
            String phone = call.getString("phone");
            double startedMs = call.getData().optDouble("started_ms", 0.0);
            // A missing or non-positive id or a blank phone resolves with ok false, and nothing is
            // written.
            if (callLogId == null || callLogId <= 0 || phone == null || phone.trim().isEmpty()) {
                JSObject ret = new JSObject();
                ret.put("ok", false);
                call.resolve(ret);
                return;
            }
            // A missing or non-positive started_ms falls back to the current time; a fractional
            // value is truncated.
            long started = startedMs > 0
                ? (long) startedMs
                : System.currentTimeMillis();
            // The phone is stored trimmed, matching the blank check above.
            CrmPendingSessionStore.write(getContext(), callLogId, phone.trim(), started);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "setPendingCrmSession failed (handled)", t);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void clearPendingCrmSession(PluginCall call) {
        try {
            CrmPendingSessionStore.clear(getContext());
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.w(TAG, "clearPendingCrmSession failed (handled)", t);
            JSObject ret = new JSObject();
            ret.put("ok", false);
            call.resolve(ret);
        }
    }
}
