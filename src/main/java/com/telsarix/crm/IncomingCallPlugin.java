/*
 * Registers an IncomingCall plugin for the web layer. Both methods resolve immediately with fixed
 * values and touch no call or notifier state.
 */
package com.telsarix.crm;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IncomingCall")
public class IncomingCallPlugin extends Plugin {

    /**
     * Resolves with ok true and listening false; nothing is registered by this method.
     */
    @PluginMethod
    public void startListening(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("listening", false);
        call.resolve(result);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }
}
