/*
 * Lets web code show or hide a native back button on MainActivity, optionally at a given
 * rectangle. Arguments are read on the calling thread, then applied and resolved on the UI thread.
 */
package com.telsarix.crm;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeAppChrome")
public class NativeAppChromePlugin extends Plugin {

    @PluginMethod
    public void setBackButton(PluginCall call) {
        // With no activity, the call is rejected and nothing is posted.
        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }
        // A missing visible argument defaults to false; Boolean.TRUE.equals also turns a null into
        // false.
        final boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", false));
        final String target = call.getString("target", "");
        final Float x = call.getFloat("x");
        final Float y = call.getFloat("y");
        final Float width = call.getFloat("width");
        final Float height = call.getFloat("height");
        // The layout is used only when all four values are present. A partial rectangle falls back
        // to setting visibility alone.
        final boolean hasRect = x != null && y != null && width != null && height != null;

        getActivity().runOnUiThread(() -> {
            AppCompatActivity activity = getActivity();
            // If the host is not MainActivity nothing changes, but the call still resolves.
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                if (hasRect) {
                    main.setNativeBackButtonLayout(
                        visible,
                        target == null ? "" : target,
                        x,
                        y,
                        width,
                        height
                    );
                } else {
                    main.setNativeBackButtonVisible(visible, target == null ? "" : target);
                }
            }
            // Resolving inside the posted runnable settles the JS promise only after the change
            // has been applied.
            call.resolve(new JSObject());
        });
    }
}
