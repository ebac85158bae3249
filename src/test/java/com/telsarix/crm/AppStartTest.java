/*
 * Starts the backend server, stores its base URL in the call-sync settings and then starts
 * MainActivity through AppHarness. It then checks the running activity: the URL its WebView
 * loaded, the Capacitor bridge's registered plugins (read by reflection) and a native back button
 * that should be hidden. Finally it draws the window's decor view into a bitmap and saves it as a
 * PNG under target/.
 */
package com.telsarix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as README's start command runs it: MainActivity under Robolectric with the
 * backend stand-in running. It prints the URL that the WebView loaded and the bridge's plugins, and
 * writes target/app-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainActivityStartsWithEveryPluginAndTheAppUrl() throws Exception {
        // The server is launched or reused and its data reset; the returned base URL is the only
        // non-null argument passed to the settings update below.
        String backend = BackendStandIn.start();
        CallBackgroundSyncStore.update(
            RuntimeEnvironment.getApplication(), null, null, null, backend, null);
        MainActivity activity = AppHarness.start();

        WebView webView = activity.getBridgeWebView();
        // Robolectric fetches nothing here; the shadow only records the last URL passed to
        // loadUrl, which is what the assertion compares.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // TreeSet sorts the plugin names, so the printed list comes out in the same order on every
        // run.
        TreeSet<String> plugins = new TreeSet<>(pluginsOf(activity.getBridge()).keySet());
        View backButton = activity.findViewById(R.id.gbNativeBackButton);
        System.out.println("Backend stand-in: " + backend);
        System.out.println("WebView loaded: " + loaded);
        System.out.println("Bridge plugins (" + plugins.size() + "): " + plugins);
        System.out.println("Native back button found: " + (backButton != null));

        assertEquals("https://crm-portal.example/app/login", loaded);
        // containsAll lets the bridge hold more plugins than these thirteen without failing; only
        // their presence is required.
        assertTrue(plugins.containsAll(java.util.Arrays.asList(
            "AudioRoute", "ActiveChat", "TelsaRixPermissions", "OpenExternal", "RazorpayCheckout",
            "CallLogSync", "IncomingCall", "SimDial", "CallBackgroundSync", "CallRecordingSync",
            "DeviceHealth", "NativeWhatsapp", "NativeAppChrome")));
        assertNotNull(backButton);
        // The button is in the layout but starts hidden.
        assertEquals(View.GONE, backButton.getVisibility());

        View window = activity.getWindow().getDecorView();
        // Math.max keeps both sizes at least 1, because createBitmap throws for a zero width or
        // height, which a decor view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(
            Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/app-window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> pluginsOf(Bridge bridge) throws ReflectiveOperationException {
        // plugins is a private field of Bridge; if the library renames it, getDeclaredField throws
        // NoSuchFieldException and the test errors.
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        return (Map<String, ?>) field.get(bridge);
    }
}
