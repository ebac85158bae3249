/*
 * Gives callers one shared preferences file for small secrets, preferring an encrypted file opened
 * through reflection and otherwise falling back to a plain file. The first call to prefs chooses
 * the file under a class lock and caches it for the life of the process, so later calls return the
 * same instance without locking. When the encrypted file opens, non-empty strings, longs and
 * booleans from the plain legacy file are copied into it and the legacy file is cleared. A failed
 * migration is logged and does not stop the encrypted file from being used.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Encrypted storage for small secrets.
 * Falls back to plain SharedPreferences if EncryptedSharedPreferences fails to initialize.
 */
final class SecureSecretStore {
  private static final String ENCRYPTED_PREFS = "telsarix_call_bg_sync_secure";
  private static final String LEGACY_PREFS = "telsarix_call_bg_sync";
  private static final String TAG = "TelsaRixCRM";
  /**
   * Set to false after the first failure to build the encrypted file, so a later open goes
   * straight to the plain file.
   */
  private static volatile boolean encryptedAvailable = true;
  private static volatile SharedPreferences cached;

  private SecureSecretStore() {}

  static SharedPreferences prefs(Context context) {
    // The volatile field is read once into a local for the lock-free fast path. The second check
    // inside the lock stops two threads that both saw null from each opening and caching a file.
    SharedPreferences local = cached;
    if (local != null) return local;
    synchronized (SecureSecretStore.class) {
      if (cached != null) return cached;
      Context app = context.getApplicationContext();
      SharedPreferences opened = null;
      if (encryptedAvailable) {
        try {
          opened = createEncrypted(app);
        } catch (Throwable error) {
          encryptedAvailable = false;
          Log.w(TAG, "Encrypted prefs unavailable, falling back to plain", error);
        }
      }
      if (opened == null) {
        opened = app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
      }
      cached = opened;
      return cached;
    }
  }

  @SuppressWarnings("unchecked")
  private static SharedPreferences createEncrypted(Context app) throws Throwable {
    // Loaded by reflection so the app still runs without androidx.security.
    Class<?> masterKeysClass = Class.forName("androidx.security.crypto.MasterKeys");
    Object spec = masterKeysClass.getField("AES256_GCM_SPEC").get(null);
    String alias = (String) masterKeysClass.getMethod("getOrCreate", spec.getClass())
        .invoke(null, spec);

    Class<?> encryptedPrefsClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences");
    Class<?> keyScheme = Class.forName("androidx.security.crypto.EncryptedSharedPreferences$PrefKeyEncryptionScheme");
    Class<?> valueScheme = Class.forName("androidx.security.crypto.EncryptedSharedPreferences$PrefValueEncryptionScheme");
    SharedPreferences opened = (SharedPreferences) encryptedPrefsClass
        .getMethod("create", String.class, String.class, Context.class, keyScheme, valueScheme)
        .invoke(null,
            ENCRYPTED_PREFS,
            alias,
            app,
            Enum.valueOf((Class<Enum>) keyScheme, "AES256_SIV"),
            Enum.valueOf((Class<Enum>) valueScheme, "AES256_GCM"));
    // Migration errors are caught here, so the encrypted file is still returned and cached rather
    // than falling back to plain storage.
    try {
      migrateLegacySecrets(app, opened);
    } catch (Throwable legacyMigrationError) {
      Log.w(TAG, "Legacy prefs migration failed (non-fatal)", legacyMigrationError);
    }
    return opened;
  }

  private static void migrateLegacySecrets(Context app, SharedPreferences secure) {
    SharedPreferences legacy = app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
    // Values overwrite keys of the same name. The legacy file is cleared once copied, so a later
    // process never copies stale values over newer secrets.
    Map<String, ?> all = legacy.getAll();
    if (all.isEmpty()) return;
    SharedPreferences.Editor editor = secure.edit();
    boolean any = false;
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      Object raw = entry.getValue();
      String key = entry.getKey();
      // Empty strings, and values of any other type such as ints, floats or string sets, are not
      // copied and are lost when the legacy file is cleared.
      if (raw instanceof String && !((String) raw).isEmpty()) {
        editor.putString(key, (String) raw);
        any = true;
      } else if (raw instanceof Long) {
        editor.putLong(key, (Long) raw);
        any = true;
      } else if (raw instanceof Boolean) {
        editor.putBoolean(key, (Boolean) raw);
        any = true;
      }
    }
    // If no entry qualified, the legacy file is left as it is. For example, a file holding only
    // empty strings is neither copied nor cleared.
    if (!any) return;
    editor.apply();
    // The legacy file is cleared only after the secure edit has been applied.
    legacy.edit().clear().apply();
  }
}
