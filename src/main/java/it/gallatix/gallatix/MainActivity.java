package it.gallatix.gallatix;

import android.os.Bundle;
import android.util.Log;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Carica la web app dentro la Capacitor WebView.
 *
 * <p>All'avvio pianta il cookie {@code gallatix_machine} con l'identità del
 * dispositivo, abilita le passkey nella WebView e mostra la pagina locale
 * (#verifica) finché il canale non dà il verdetto: se il dispositivo è
 * revocato resta sulla pagina locale (#fuori), altrimenti entra nella web app.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "Gallatix";
    private static final String APP_URL = "https://my.vendor.example/";
    private static final String PAGINA_LOCALE = "file:///android_asset/public/index.html";

    // Configurazione dell'app scritta nelle prefs.
    private static final String APP_CODE = "gallatix";
    private static final String APP_VERSION = "1.0.3";

    /** true = web app caricata; false = pagina locale mostrata. */
    private final AtomicBoolean dentro = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cookie e configurazione prima che la WebView venga creata.
        GallatixMachine.plantaCookie(getApplicationContext(), APP_URL);
        GallatixMachine.scriviApp(getApplicationContext(), APP_CODE, APP_VERSION);
        super.onCreate(savedInstanceState);            // crea la WebView
        // Needs the WebView, so it can only run after super.onCreate.
        abilitaPasskey();
        // Pagina locale con la verifica in corso finché il canale non risponde.
        fermaEResta("#verifica");
        // onResume also runs right after onCreate, so each launch starts two concurrent checks.
        controllaPonte();
    }

    /** A ogni ritorno in primo piano si ricontrolla lo stato del dispositivo. */
    @Override
    public void onResume() {
        super.onResume();
        // Repeated on every return to the foreground, so a revocation takes effect without a
        // restart.
        controllaPonte();
    }

    /** Abilita WebAuthn (passkey) nella WebView, se supportato. */
    private void abilitaPasskey() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            Log.w(TAG, "WebAuthn NON supportato da questa WebView: passkey non disponibili. Aggiornare «Android System WebView» dal Play Store.");
            return;
        }
        WebSettingsCompat.setWebAuthenticationSupport(
            getBridge().getWebView().getSettings(),
            WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        Log.i(TAG, "WebAuthn abilitato nella WebView (modo APP)");
    }

    /**
     * Chiede al canale lo stato del dispositivo, fuori dal thread UI.
     * Revocato: al primo cambio di verdetto pulisce sessione e configurazione,
     * poi mostra #fuori. Altrimenti entra nella web app, se non è già dentro.
     */
    private void controllaPonte() {
        new Thread(() -> {
            // Nessun verdetto (canale giù o errore): vale l'ultimo verdetto memorizzato, che non si
            // riscrive, così un controllo concorrente che lo cambia non viene sovrascritto.
            String stato = GallatixMachine.statoDispositivo(getApplicationContext());
            boolean revocato = stato.isEmpty()
                    ? GallatixMachine.ponteAlzatoRicordato(getApplicationContext())
                    : "revoked".equals(stato);
            boolean appenaAlzato = !stato.isEmpty() && GallatixMachine.ricordaPonte(getApplicationContext(), revocato);
            if (revocato) {
                // Clearing runs only on the transition to revoked. Later checks that stay revoked
                // just show #fuori.
                if (appenaAlzato) {
                    GallatixMachine.tagliaFuori(getApplicationContext());
                }
                // Reset so that, if the verdict later turns, the web app is loaded again.
                dentro.set(false);
                runOnUiThread(() -> fermaEResta("#fuori"));
            } else if (dentro.compareAndSet(false, true)) {
                Log.i(TAG, "ponte aperto: entro nella web app");
                runOnUiThread(() -> getBridge().getWebView().loadUrl(APP_URL));
            }
        }).start();
    }

    /** Ferma il caricamento in corso e mostra la pagina locale all'ancora indicata. */
    private void fermaEResta(String ancora) {
        try {
            // Stops the remote page mid-load so it does not replace the local page after this
            // call.
            getBridge().getWebView().stopLoading();
            getBridge().getWebView().loadUrl(PAGINA_LOCALE + ancora);
        } catch (Exception e) {
            Log.e(TAG, "pagina locale non mostrata: " + e.getMessage());
        }
    }
}
