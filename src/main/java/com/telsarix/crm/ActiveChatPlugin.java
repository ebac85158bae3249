/*
 * Records which chat conversation the web layer has open and whether the app is in the foreground,
 * so native notification code can skip alerts for that chat. setActiveConversation writes three
 * shared-preference keys, and shouldSuppressWhatsappChatNotification reads them back. Suppression
 * happens only when every check passes: a non-blank id, the foreground flag, a recent timestamp, a
 * positive stored id, and a numeric match.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ActiveChat")
public class ActiveChatPlugin extends Plugin {

    static final String PREFS = "telsarix_active_chat";
    static final String KEY_CONVERSATION_ID = "conversation_id";
    static final String KEY_FOREGROUND = "foreground";
    static final String KEY_UPDATED_AT = "updated_at_ms";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void setActiveConversation(PluginCall call) {
        // A missing or negative id is stored as 0, which the suppression check treats as no active
        // chat.
        int conversationId = call.getInt("conversationId", 0);
        boolean foreground = Boolean.TRUE.equals(call.getBoolean("foreground", true));
        SharedPreferences p = prefs(getContext());
        p.edit()
                .putInt(KEY_CONVERSATION_ID, Math.max(conversationId, 0))
                .putBoolean(KEY_FOREGROUND, foreground)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        call.resolve(new JSObject());
    }

    static boolean shouldSuppressWhatsappChatNotification(Context ctx, String crmConversationId) {
        if (crmConversationId == null || crmConversationId.trim().isEmpty()) return false;
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean(KEY_FOREGROUND, false)) return false;
        long updatedAt = p.getLong(KEY_UPDATED_AT, 0L);
        // The record goes stale five minutes after its last write. For example, a write at
        // 1,000,000 ms checked at 1,300,001 ms gives a difference over 300,000, so the method
        // returns false.
        if (updatedAt <= 0L || System.currentTimeMillis() - updatedAt > 5 * 60 * 1000L) return false;
        int activeId = p.getInt(KEY_CONVERSATION_ID, 0);
        if (activeId <= 0) return false;
        // An id that does not parse as an integer, such as "abc", never suppresses.
        try {
            return activeId == Integer.parseInt(crmConversationId.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
