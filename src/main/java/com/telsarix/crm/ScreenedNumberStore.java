/*
 * Keeps one phone number and the time it was saved in private shared preferences. save overwrites
 * both values, and recentNumber returns the number only while it is younger than the caller's age
 * limit, otherwise an empty string.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;

final class ScreenedNumberStore {

  private static final String PREFS = "telsarix_screened_number";
  private static final String KEY_NUMBER = "last_number";
  private static final String KEY_AT_MS = "last_at_ms";

  private ScreenedNumberStore() {}

  static void save(Context context, String phoneNumber) {
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) return;
    prefs(context).edit()
        .putString(KEY_NUMBER, phoneNumber.trim())
        .putLong(KEY_AT_MS, System.currentTimeMillis())
        .apply();
  }

  static String recentNumber(Context context, long maxAgeMs) {
    SharedPreferences prefs = prefs(context);
    long at = prefs.getLong(KEY_AT_MS, 0L);
    // A zero timestamp means nothing was ever saved. For example, with maxAgeMs 60000, a save made
    // 90 seconds ago gives 90000 > 60000, so an empty string is returned.
    if (at <= 0L || System.currentTimeMillis() - at > maxAgeMs) {
      return "";
    }
    String number = prefs.getString(KEY_NUMBER, "");
    return number == null ? "" : number.trim();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
