package androidx.webkit;

/** Stand-in for androidx.webkit's WebViewFeature (served only from Google's Maven): WebAuthn is supported. */
public class WebViewFeature {

    public static final String WEB_AUTHENTICATION = "WEB_AUTHENTICATION";

    public static boolean isFeatureSupported(String feature) {
        // Fixed here; androidx.webkit asks the installed WebView.
        return WEB_AUTHENTICATION.equals(feature);
    }
}
