/*
 * Checks that the launched MainActivity loads the bundled start page, that this page asks for the
 * SignalStrength plugin's MeasureSignals action, and that Cordova registered the SignalStrength
 * plugin class. The static appView helper gets the activity's WebView by reflection, and
 * SignalStrengthTest's setup depends on it.
 */
package dz.arpce.jawdati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.plugin.SignalStrength;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The WebView that CordovaActivity made in onCreate; it keeps it in a protected field. */
    static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // The lookup is made on CordovaActivity rather than activity.getClass(), because
        // getDeclaredField does not search superclasses. setAccessible is needed to read a
        // protected field from another package.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    @Test
    public void startsOnTheConfiguredPageWithThePlugin() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CordovaWebView appView = appView(activity);

        // Robolectric's WebView shadow records the last URL given to loadUrl, so the test can
        // check it without rendering anything.
        String url = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one token. An empty file would throw NoSuchElementException.
            String html = new Scanner(page).useDelimiter("\\A").next();
            assertTrue(html.contains("'SignalStrength', 'MeasureSignals'"));
        }
        assertTrue(appView.getPluginManager().getPlugin("SignalStrength") instanceof SignalStrength);
    }
}
