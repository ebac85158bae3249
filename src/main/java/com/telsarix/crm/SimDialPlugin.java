/*
 * Exposes phone dialing to a Capacitor web layer: it reports and requests call and phone-state
 * permissions, lists active SIM subscriptions and dials a number. dial validates the number and,
 * when auto-dial is wanted without the call permission, asks for it before performDial runs.
 * performDial tries a direct call through TelecomManager on a chosen phone account, falls back to
 * an ACTION_CALL intent when placeCall throws a non-security error, and opens the system dialer
 * when no direct call was placed. Before each dial, a MainActivity host is told through
 * markLeavingForExternalApp.
 */
package com.telsarix.crm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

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

/**
 * Native dialer for Android: auto-dial on chosen SIM when granted, else ACTION_DIAL fallback.
 */
@CapacitorPlugin(
  name = "SimDial",
  permissions = {
    @Permission(alias = "callPhone", strings = { Manifest.permission.CALL_PHONE }),
    @Permission(alias = "phoneState", strings = { Manifest.permission.READ_PHONE_STATE }),
  }
)
public class SimDialPlugin extends Plugin {

  private static final String TAG = "TelsaRixCRM";

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("call_phone_granted", hasCallPhonePermission());
    ret.put("phone_state_granted", hasPhoneStatePermission());
    call.resolve(ret);
  }

  @Override
  @PluginMethod
  public void requestPermissions(PluginCall call) {
    // Permissions are asked one alias at a time. The callback continues the chain; phone state is
    // asked at most once, and its callback always answers.
    if (!hasCallPhonePermission()) {
      requestPermissionForAlias("callPhone", call, "permissionsCallback");
      return;
    }
    if (!hasPhoneStatePermission()) {
      requestPermissionForAlias("phoneState", call, "phoneStateCallback");
      return;
    }
    // Both permissions are already granted, so the call is answered at once without a prompt.
    resolvePermissions(call);
  }

  @PermissionCallback
  private void permissionsCallback(PluginCall call) {
    // The call permission is still missing after the prompt, so the current state is returned
    // without going on to ask for phone state.
    if (!hasCallPhonePermission()) {
      resolvePermissions(call);
      return;
    }
    if (!hasPhoneStatePermission()) {
      requestPermissionForAlias("phoneState", call, "phoneStateCallback");
      return;
    }
    resolvePermissions(call);
  }

  @PermissionCallback
  private void phoneStateCallback(PluginCall call) {
    resolvePermissions(call);
  }

  private void resolvePermissions(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("call_phone_granted", hasCallPhonePermission());
    ret.put("phone_state_granted", hasPhoneStatePermission());
    call.resolve(ret);
  }

  @PluginMethod
  public void getSimSlots(PluginCall call) {
    JSArray slots = new JSArray();
    // Any runtime failure, such as a refused subscription read, is logged, and the call still
    // resolves with the slots collected so far, possibly none.
    try {
      Context ctx = getContext();
      SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
      if (sm != null) {
        List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
        if (subs != null) {
          for (SubscriptionInfo s : subs) {
            JSObject slot = new JSObject();
            slot.put("subscription_id", s.getSubscriptionId());
            slot.put("slot_index", s.getSimSlotIndex());
            CharSequence name = s.getDisplayName();
            // A missing display name falls back to a 1-based label, so slot index 0 becomes "SIM
            // 1".
            slot.put("label", name != null ? name.toString() : ("SIM " + (s.getSimSlotIndex() + 1)));
            slot.put("carrier", s.getCarrierName() != null ? s.getCarrierName().toString() : "");
            slots.put(slot);
          }
        }
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "getSimSlots failed", e);
    }
    JSObject ret = new JSObject();
    ret.put("slots", slots);
    call.resolve(ret);
  }

  @PluginMethod
  public void prepareExternalDial(PluginCall call) {
    try {
      saveCurrentWebUrlIfPossible();
    } catch (Throwable error) {
      Log.w(TAG, "prepareExternalDial failed (handled)", error);
    }
    // Always resolves, because failures in marking the activity are logged and swallowed.
    call.resolve();
  }

  @PluginMethod
  public void dial(PluginCall call) {
    String phoneNumber = call.getString("phone");
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      call.reject("Phone required");
      return;
    }
    // auto_dial defaults to true. When it is false, no permission is requested and performDial
    // goes straight to the dialer preview.
    boolean autoDial = call.getBoolean("auto_dial", true);
    if (autoDial && !hasCallPhonePermission()) {
      requestPermissionForAlias("callPhone", call, "dialPermissionCallback");
      return;
    }
    performDial(call);
  }

  @PermissionCallback
  private void dialPermissionCallback(PluginCall call) {
    // Runs whether or not the user granted the permission. performDial checks again and opens the
    // dialer if the permission is still missing.
    performDial(call);
  }

  private void performDial(PluginCall call) {
    // The number is read again because this method is also reached from the permission callback,
    // which only carries the saved call.
    String phoneNumber = call.getString("phone");
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      call.reject("Phone required");
      return;
    }

    // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes "+15550102000".
    final String cleanNumber = phoneNumber.replaceAll("[^0-9+]", "");
    final boolean autoDial = call.getBoolean("auto_dial", true);
    final Integer subscriptionId = call.getInt("subscription_id");
    final Integer slotIndex = call.getInt("slot_index");

    // Checked before posting because both the dialer preview and the ACTION_CALL fallback start
    // activities.
    if (getActivity() == null) {
      call.reject("Activity not available");
      return;
    }

    // The dial work runs on the UI thread, and any exception raised there rejects the call with
    // its message.
    getActivity().runOnUiThread(() -> {
      try {
        saveCurrentWebUrlIfPossible();
        JSObject ret = new JSObject();

        // If no direct call was placed, the dialer preview opens instead, and mode tells the web
        // side which path ran.
        if (autoDial && hasCallPhonePermission()) {
          boolean placed = placeDirectCall(cleanNumber, subscriptionId, slotIndex);
          if (placed) {
            ret.put("mode", "direct");
            call.resolve(ret);
            return;
          }
        }

        openDialerPreview(cleanNumber);
        ret.put("mode", "dialer");
        call.resolve(ret);
      } catch (Exception e) {
        Log.e(TAG, "performDial failed", e);
        call.reject("Dial failed: " + e.getMessage());
      }
    });
  }

  private boolean placeDirectCall(String cleanNumber, Integer subscriptionId, Integer slotIndex) {
    try {
      TelecomManager tm = getContext().getSystemService(TelecomManager.class);
      if (tm == null) return false;
      Uri uri = Uri.fromParts("tel", cleanNumber, null);
      Bundle extras = new Bundle();
      PhoneAccountHandle handle = resolvePhoneAccount(tm, subscriptionId, slotIndex);
      if (handle != null) {
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
      }
      tm.placeCall(uri, extras);
      Log.d(TAG, "placeCall direct " + cleanNumber);
      return true;
    } catch (SecurityException e) {
      Log.w(TAG, "placeCall security denied", e);
      return false;
    } catch (RuntimeException e) {
      Log.w(TAG, "placeCall failed", e);
      return placeDirectCallLegacyIntent(cleanNumber, subscriptionId, slotIndex);
    }
  }

  /** Last resort: ACTION_CALL intent with SIM slot / subscription extras. */
  private boolean placeDirectCallLegacyIntent(String cleanNumber, Integer subscriptionId, Integer slotIndex) {
    if (getActivity() == null) return false;
    try {
      Uri uri = Uri.fromParts("tel", cleanNumber, null);
      Intent intent = new Intent(Intent.ACTION_CALL, uri);
      // Only non-negative values are attached, and each one is sent under several extra names.
      if (slotIndex != null && slotIndex >= 0) {
        intent.putExtra("com.android.phone.extra.slot", slotIndex);
        intent.putExtra("slot", slotIndex);
        intent.putExtra("simSlot", slotIndex);
      }
      if (subscriptionId != null && subscriptionId >= 0) {
        intent.putExtra("subscription", subscriptionId);
        intent.putExtra("Subscription", subscriptionId);
      }
      getActivity().startActivity(intent);
      return true;
    } catch (Exception e) {
      Log.w(TAG, "ACTION_CALL failed", e);
      return false;
    }
  }

  private void openDialerPreview(String cleanNumber) {
    Uri uri = Uri.fromParts("tel", cleanNumber, null);
    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
    // Unlike a direct call, this only shows the number in the dialer and needs no call permission.
    getActivity().startActivity(intent);
  }

  private PhoneAccountHandle resolvePhoneAccount(TelecomManager tm, Integer subscriptionId, Integer slotIndex) {
    List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
    if (accounts == null || accounts.isEmpty()) return null;

    // A slot index takes priority over a subscription id, and a subscription id is turned into its
    // slot through the active subscription list. The slot is then used as a position in the
    // call-capable account list, so slot 1 picks the second account. An unresolved or out-of-range
    // index falls back to the first account.
    int index = -1;
    if (slotIndex != null && slotIndex >= 0) {
      index = slotIndex;
    } else if (subscriptionId != null && subscriptionId >= 0) {
      try {
        SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
        if (sm != null) {
          List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
          if (subs != null) {
            for (SubscriptionInfo s : subs) {
              if (s.getSubscriptionId() == subscriptionId) {
                index = s.getSimSlotIndex();
                break;
              }
            }
          }
        }
      } catch (RuntimeException ignored) {}
    }

    if (index >= 0 && index < accounts.size()) {
      return accounts.get(index);
    }
    return accounts.get(0);
  }

  private boolean hasCallPhonePermission() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
      == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasPhoneStatePermission() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
      == PackageManager.PERMISSION_GRANTED;
  }

  private void saveCurrentWebUrlIfPossible() {
    try {
      // Only a MainActivity host is marked. Other hosts are skipped, and any error is logged
      // without reaching the caller.
      if (!(getActivity() instanceof MainActivity)) return;
      ((MainActivity) getActivity()).markLeavingForExternalApp();
    } catch (Throwable error) {
      Log.w(TAG, "saveCurrentWebUrlIfPossible failed (handled)", error);
    }
  }
}
