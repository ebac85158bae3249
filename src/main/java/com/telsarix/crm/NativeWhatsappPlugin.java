/*
 * Capacitor plugin that lets the web layer open native WhatsApp screens and pass call signals to
 * them. Three calls start activities for the inbox, a single thread or an audio call, passing
 * their data as intent extras. A fourth hands a signal object to NativeWhatsappCallActivity. Every
 * open call rejects when the plugin has no activity, and otherwise resolves with {ok: true} after
 * startActivity on the UI thread.
 */
package com.telsarix.crm;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeWhatsapp")
public class NativeWhatsappPlugin extends Plugin {
    @PluginMethod
    public void openInbox(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), NativeWhatsappActivity.class);
            intent.putExtra("screen", "inbox");
            getActivity().startActivity(intent);
            resolveOk(call);
        });
    }

    @PluginMethod
    public void openConversation(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        // The id must be present and positive; anything else is rejected before any UI work.
        Integer conversationId = call.getInt("conversationId");
        if (conversationId == null || conversationId <= 0) {
            call.reject("conversationId required");
            return;
        }
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), NativeWhatsappActivity.class);
            intent.putExtra("screen", "thread");
            // Here the id is put as an int extra, whereas openAudioCall puts a long. A reader must
            // use the getter of the matching type, or it gets its default value.
            intent.putExtra("conversation_id", conversationId);
            getActivity().startActivity(intent);
            resolveOk(call);
        });
    }

    @PluginMethod
    public void openAudioCall(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        Integer conversationId = call.getInt("conversationId");
        if (conversationId == null || conversationId <= 0) {
            call.reject("conversationId required");
            return;
        }
        // Missing names default to "", and the null checks below still replace any null with empty
        // text.
        String contactName = call.getString("contactName", "");
        String contactPhone = call.getString("contactPhone", "");
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), NativeWhatsappCallActivity.class);
            intent.putExtra("conversation_id", conversationId.longValue());
            intent.putExtra("contact_name", contactName == null ? "" : contactName);
            intent.putExtra("contact_phone", contactPhone == null ? "" : contactPhone);
            getActivity().startActivity(intent);
            resolveOk(call);
        });
    }

    @PluginMethod
    public void forwardCallSignal(PluginCall call) {
        JSObject signal = call.getObject("signal");
        if (signal == null) {
            call.reject("signal required");
            return;
        }
        // No activity is needed here; the plugin context is used and the call resolves as soon as
        // dispatchSignal returns.
        NativeWhatsappCallActivity.dispatchSignal(getContext(), signal);
        resolveOk(call);
    }

    private void resolveOk(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }
}
