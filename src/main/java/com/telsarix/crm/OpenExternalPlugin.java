/*
 * Capacitor plugin with one call, openUrl, that hands a URL to another app. tel: links open the
 * dialer with the number filled in, and every other scheme goes to ACTION_VIEW. When the host
 * activity is MainActivity, it is told through markLeavingForExternalApp before the hand-off.
 */
package com.telsarix.crm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OpenExternal")
public class OpenExternalPlugin extends Plugin {

    private static final String TAG = "TelsaRixCRM";

    @PluginMethod
    public void openUrl(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("URL required");
            return;
        }

        if (getActivity() == null) {
            call.reject("Activity not available");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                // The marking happens before startActivity, so it is done even when the start then
                // fails.
                saveCurrentWebUrlIfPossible();
                Uri uri = Uri.parse(url.trim());
                // The scheme is compared in lower case, so "TEL:" links also open the dialer.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
                Intent intent;
                if ("tel".equals(scheme)) {
                    intent = new Intent(Intent.ACTION_DIAL, uri);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                getActivity().startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app to handle dial/url", e);
                // This same message is returned for any scheme whenever no app accepts the intent.
                call.reject("No dialer app found on this phone");
            } catch (Exception e) {
                Log.e(TAG, "openUrl failed", e);
                call.reject("Cannot open link", e);
            }
        });
    }

    private void saveCurrentWebUrlIfPossible() {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        ((MainActivity) getActivity()).markLeavingForExternalApp();
    }
}
