package androidx.webkit;

import android.webkit.WebSettings;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for androidx.webkit's WebSettingsCompat (served only from Google's Maven): keeps the
 * WebAuthn mode on each WebSettings.
 */
public class WebSettingsCompat {

    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private static final Map<WebSettings, Integer> MODES = Collections.synchronizedMap(new WeakHashMap<>());

    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        // Stores any mode without checking; androidx.webkit throws when WebAuthn is unsupported.
        MODES.put(settings, support);
    }

    /** 0 (no support) until a mode is set. */
    public static int getWebAuthenticationSupport(WebSettings settings) {
        return MODES.getOrDefault(settings, 0);
    }
}
