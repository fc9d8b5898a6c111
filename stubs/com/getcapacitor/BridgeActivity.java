package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for Capacitor's BridgeActivity (served only from Google's Maven): onCreate creates the
 * Bridge with the WebView of the web app and shows it. It extends Activity, not AppCompatActivity.
 */
public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This WebView loads nothing, unlike Capacitor, which loads the web app at startup.
        bridge = new Bridge(new WebView(this));
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
