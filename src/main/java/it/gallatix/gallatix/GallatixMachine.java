package it.gallatix.gallatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Identità persistente del dispositivo (machine_id), cookie {@code gallatix_machine}
 * sul dominio e stato del dispositivo letto dal canale.
 *
 * <p>Il machine_id è un UUID derivato dall'SHA-256 dell'ANDROID_ID; se
 * l'ANDROID_ID manca o è degenere si ripiega su un UUID casuale, con un
 * warning nel log, perché non sopravvive alla disinstallazione.
 */
public final class GallatixMachine {

    private static final String TAG = "GallatixMachine";
    private static final String PREFS = "gallatix_device";
    private static final String KEY_MACHINE_ID = "machine_id";
    private static final String KEY_APP_CODE    = "app_code";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String NAMESPACE = "gallatix-machine:"; // prefisso dell'ANDROID_ID prima dell'hash: stesso ANDROID_ID → stesso UUID

    // Canale dello stato del dispositivo.
    private static final String CANALE = "https://airlock.vendor.example/oauth/device/status";
    private static final String KEY_PONTE = "ponte_alzato";

    /** ANDROID_ID degenere: non utilizzabile come identità del dispositivo. */
    private static final String ANDROID_ID_DEGENERE = "9774d56d682e549c";

    /**
     * Set once per process. Later calls never reread prefs, so an id changed in prefs behind this
     * class is not seen until restart.
     */
    private static String cached; // stabile per la vita del processo: niente prefs a ogni chiamata

    private GallatixMachine() {}

    /** UUID stabile del dispositivo: quello già scritto in prefs, altrimenti lo crea e lo scrive. */
    public static synchronized String machineId(Context ctx) {
        // The method is synchronized, so concurrent first calls cannot generate and store two
        // different ids.
        if (cached != null) return cached;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_MACHINE_ID, null);
        // An empty stored value counts as absent and is replaced.
        if (saved != null && !saved.isEmpty()) {
            cached = saved;
            return cached;
        }

        String id = daAndroidId(ctx);
        if (id == null) {
            // The random UUID is kept only in prefs. If the app data is cleared, a new id is
            // generated.
            id = UUID.randomUUID().toString(); // non sopravvive alla disinstallazione
            Log.w(TAG, "ANDROID_ID non utilizzabile: identita' solo-locale, non sopravvive alla disinstallazione");
        }
        // apply() writes asynchronously. cached holds the value meanwhile, so callers see the same
        // id before the write lands.
        prefs.edit().putString(KEY_MACHINE_ID, id).apply();

        cached = id;
        // Safe because both paths produce a 36-character UUID string. A shorter value read back
        // from prefs would make substring throw here.
        Log.i(TAG, "machine_id = " + id.substring(0, 8) + "...");
        return cached;
    }

    /** UUID dai primi 16 byte dell'SHA-256 dell'ANDROID_ID. null = non utilizzabile. */
    private static String daAndroidId(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null, empty or the known degenerate value all lead to the random fallback in
            // machineId, so every device still gets an id.
            if (androidId == null || androidId.isEmpty() || ANDROID_ID_DEGENERE.equals(androidId)) return null;

            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((NAMESPACE + androidId).getBytes(StandardCharsets.UTF_8));

            // UUID costruito dai byte: byte 0-7 → parte alta, byte 8-15 → parte bassa.
            long msb = 0, lsb = 0;
            // Big-endian packing: hash[0] ends up in the top 8 bits of msb. For example, bytes 01
            // 02 .. 08 give msb 0x0102030405060708.
            for (int i = 0; i < 8; i++) msb = (msb << 8) | (hash[i] & 0xFF);
            for (int i = 8; i < 16; i++) lsb = (lsb << 8) | (hash[i] & 0xFF);
            // Only the first 16 of the 32 digest bytes are used. The version and variant bits are
            // left as hashed, so UUID.version() reports whatever those bits happen to be.
            return new UUID(msb, lsb).toString();
        } catch (Exception e) {
            Log.e(TAG, "derivazione machine_id non riuscita: " + e.getMessage());
            return null;
        }
    }

    /**
     * Pianta il cookie {@code gallatix_machine} con il machine_id sul dominio,
     * valido un anno.
     */
    public static void plantaCookie(Context ctx, String urlPagina) {
        try {
            String id = machineId(ctx);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            String cookie = "gallatix_machine=" + id
                    + "; Domain=.vendor.example; Path=/; Secure; SameSite=Lax; Max-Age=31536000";
            cm.setCookie(urlPagina, cookie);
            // flush persists the cookie before the WebView is created and first loads the page.
            cm.flush();
            Log.i(TAG, "cookie dispositivo piantato su " + urlPagina);
        } catch (Exception e) {
            Log.e(TAG, "cookie dispositivo NON piantato: " + e.getMessage());
        }
    }

    /**
     * Scrive la configurazione dell'app (app_code, app_version) nelle prefs.
     * Idempotente: scrive solo se cambia.
     */
    public static void scriviApp(Context ctx, String appCode, String appVersion) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Throws if appCode or appVersion is null. The catch below then swallows it and
            // nothing is written.
            if (appCode.equals(prefs.getString(KEY_APP_CODE, null))
                    && appVersion.equals(prefs.getString(KEY_APP_VERSION, null))) return;
            prefs.edit()
                 .putString(KEY_APP_CODE, appCode)
                 .putString(KEY_APP_VERSION, appVersion)
                 .apply();
            Log.i(TAG, "configurazione app scritta: " + appCode + " " + appVersion);
        } catch (Exception e) {
            Log.e(TAG, "configurazione app NON scritta: " + e.getMessage());
        }
    }

    /**
     * Domanda al canale lo stato di questo dispositivo.
     *
     * @return "alive"/"revoked"/"unknown" = verdetto; "" = nessun verdetto
     *         (canale giù, errore, risposta diversa da 200 o illeggibile).
     */
    public static String statoDispositivo(Context ctx) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("gallatix.canale", CANALE) + "?machine_id=" + URLEncoder.encode(machineId(ctx), "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            // Each timeout is 5 s, so an unreachable channel can hold the calling thread about 10
            // s before returning "".
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            // Any non-200 status, including redirects, yields the "no verdict" empty string.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "";

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();

            // Basta cercare la sottostringa, niente parsing del JSON.
            String body = sb.toString();
            // Order matters: a body containing both "revoked" and "alive" is read as revoked. Only
            // quoted tokens match, so the words anywhere in the JSON count, keys included.
            if (body.contains("\"revoked\"")) return "revoked";
            if (body.contains("\"alive\""))   return "alive";
            if (body.contains("\"unknown\"")) return "unknown";
            return "";
        } catch (Exception e) {
            Log.w(TAG, "canale non raggiungibile: " + e.getMessage());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Taglia fuori il dispositivo: rimuove tutti i cookie e la configurazione
     * dell'app. Il machine_id resta.
     */
    public static void tagliaFuori(Context ctx) {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Clears every cookie in the WebView, including the gallatix_machine one. The machine_id
            // in prefs is kept.
            cm.removeAllCookies(null);
            cm.flush();
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
               .remove(KEY_APP_CODE).remove(KEY_APP_VERSION)
               .apply();
            Log.i(TAG, "dispositivo tagliato fuori: sessione e configurazione app rimosse");
        } catch (Exception e) {
            Log.e(TAG, "pulizia non riuscita: " + e.getMessage());
        }
    }

    /** Ultimo verdetto memorizzato sul ponte; false se non ce n'è o in caso di errore. */
    public static boolean ponteAlzatoRicordato(Context ctx) {
        // Defaults to false, which means not revoked, when nothing is stored.
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                      .getBoolean(KEY_PONTE, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Memorizza il nuovo verdetto SOLO se cambia.
     *
     * @return true se il verdetto è cambiato ed è stato scritto.
     */
    public static synchronized boolean ricordaPonte(Context ctx, boolean alzato) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing key reads as false. So the first check that finds the device not revoked
            // reports no change, and the first revoked verdict reports a change.
            if (prefs.getBoolean(KEY_PONTE, false) == alzato) return false;
            prefs.edit().putBoolean(KEY_PONTE, alzato).apply();
            Log.i(TAG, "ponte " + (alzato ? "ALZATO" : "aperto") + " (verdetto cambiato)");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
