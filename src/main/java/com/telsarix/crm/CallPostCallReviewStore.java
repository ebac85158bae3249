/*
 * Keeps in the app's private SharedPreferences one pending post-call review as a JSON string, plus
 * a flag saying whether the prompt is enabled. `save` overwrites the single record, and blank or
 * null input clears it instead. `read` returns an empty string when no record is stored.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class CallPostCallReviewStore {

    private static final String PREFS = "telsarix_post_call_review";
    private static final String KEY_JSON = "pending_json";
    private static final String KEY_PROMPT = "prompt_enabled";

    private CallPostCallReviewStore() {}

    static boolean isPromptEnabled(@NonNull Context context) {
        // With no stored value the prompt counts as enabled.
        return prefs(context).getBoolean(KEY_PROMPT, true);
    }

    static void setPromptEnabled(@NonNull Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PROMPT, enabled).apply();
    }

    static void save(@NonNull Context context, @Nullable String json) {
        // Blank or null input removes the record, so a later `read` returns the empty default.
        if (json == null || json.trim().isEmpty()) {
            clear(context);
            return;
        }
        prefs(context).edit().putString(KEY_JSON, json.trim()).apply();
    }

    @Nullable
    static String read(@NonNull Context context) {
        // Returns "" when nothing is stored, so callers should test for emptiness.
        return prefs(context).getString(KEY_JSON, "");
    }

    static void clear(@NonNull Context context) {
        prefs(context).edit().remove(KEY_JSON).apply();
    }

    @NonNull
    private static SharedPreferences prefs(@NonNull Context context) {
        // Uses the application context so the preferences do not depend on the caller's lifetime.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
