/*
 * Turns a stored subscription id or phone account id into a SIM label for display. The trimmed
 * text is first matched against active subscription ids, which yield the display name or a 1-based
 * slot label. It is then matched against phone account ids, where the account's 1-based position
 * in the call-capable list becomes the label.
 */
package com.telsarix.crm;

import android.content.Context;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

final class SimSlotHelper {

  private SimSlotHelper() {}

  /**
   * Resolves a subscription id or phone account id to a human-readable SIM label.
   * Returns null when no match is found.
   */
  static String resolveLabel(Context context, String simSubscriptionId) {
    if (simSubscriptionId == null || simSubscriptionId.trim().isEmpty()) return null;
    String subId = simSubscriptionId.trim();
    Context ctx = context.getApplicationContext();
    // Any exception during either lookup, such as a refused subscription read, ends the search and
    // returns null.
    try {
      SubscriptionManager sm = ctx.getSystemService(SubscriptionManager.class);
      if (sm != null) {
        List<SubscriptionInfo> active = sm.getActiveSubscriptionInfoList();
        if (active != null) {
          for (SubscriptionInfo info : active) {
            if (subId.equals(String.valueOf(info.getSubscriptionId()))) {
              return formatLabel(info);
            }
          }
        }
      }
      // Reached only when no active subscription matched. For example, an id equal to the third
      // account's id gives "SIM 3".
      TelecomManager tm = ctx.getSystemService(TelecomManager.class);
      if (tm != null) {
        List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
        if (accounts != null) {
          for (int i = 0; i < accounts.size(); i++) {
            PhoneAccountHandle h = accounts.get(i);
            if (h != null && subId.equals(h.getId())) {
              return "SIM " + (i + 1);
            }
          }
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  private static String formatLabel(SubscriptionInfo info) {
    CharSequence name = info.getDisplayName();
    // A blank or whitespace-only display name falls back to the slot label, so slot index 1 gives
    // "SIM 2".
    if (name != null && name.toString().trim().length() > 0) {
      return name.toString().trim();
    }
    return "SIM " + (info.getSimSlotIndex() + 1);
  }
}
