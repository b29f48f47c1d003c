/*
 * Starts the Cordova host activity and loads the configured launch page into its web view when
 * created.
 */
package dz.arpce.jawdati;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
