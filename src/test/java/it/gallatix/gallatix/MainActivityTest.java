/*
 * Robolectric tests that start MainActivity against a device-status channel whose URL is set in
 * the gallatix.canale system property. They check which URL the bridge WebView loaded once the
 * check has finished. The first test covers startup effects: the local #verifica page, the machine
 * cookie, the app configuration and WebAuthn mode. Alive and unknown statuses open the web app. A
 * revoked status shows the local #fuori page and clears the cookie and app configuration once,
 * keeping machine_id. It stays out across resumes and channel errors, then reopens when the status
 * turns alive.
 */
package it.gallatix.gallatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import airlock.ServerCanale;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP_URL = "https://my.vendor.example/";
    private static final String PAGINA_LOCALE = "file:///android_asset/public/index.html";

    @Rule public TemporaryFolder cartella = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE);

    /**
     * Every test points gallatix.canale at its own server, so clearing it afterwards keeps a stale
     * port from leaking into the next test.
     */
    @After
    public void ripristinaCanale() {
        System.clearProperty("gallatix.canale");
    }

    @Test
    public void avvioPiantaCookieScriveAppAbilitaPasskeyEVerifica() throws Exception {
        ActivityController<MainActivity> app;
        // The socket closes when this block ends, which makes the pending request fail. So every
        // assertion about the in-progress state has to run inside the block.
        try (ServerSocket muto = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Il canale accetta la connessione e non risponde: la verifica resta in corso.
            System.setProperty("gallatix.canale", "http://127.0.0.1:" + muto.getLocalPort() + "/");
            app = Robolectric.buildActivity(MainActivity.class).setup();
            WebView webView = app.get().getBridge().getWebView();
            assertEquals(PAGINA_LOCALE + "#verifica", shadowOf(webView).getLastLoadedUrl());
            // The cookie for the web app's URL must hold exactly the current machine_id under the
            // name gallatix_machine.
            assertEquals("gallatix_machine=" + GallatixMachine.machineId(ctx), CookieManager.getInstance().getCookie(APP_URL));
            assertEquals("gallatix", prefs.getString("app_code", null));
            assertEquals("1.0.3", prefs.getString("app_version", null));
            assertEquals(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP,
                    WebSettingsCompat.getWebAuthenticationSupport(webView.getSettings()));
        }
        // Canale chiuso, nessun verdetto: si entra nella web app.
        assertEquals(APP_URL, paginaDopoIlControllo(app));
    }

    @Test
    public void aliveEUnknownAprono() throws Exception {
        // ServerCanale.avvia also sets gallatix.canale to its own loopback URL, and the status
        // file is reread on every request, so rewriting it between launches changes the answer.
        Path stati = cartella.newFile().toPath();
        HttpServer server = ServerCanale.avvia(stati);
        Files.writeString(stati, GallatixMachine.machineId(ctx) + " alive\n");
        assertEquals(APP_URL, paginaDopoIlControllo(Robolectric.buildActivity(MainActivity.class).setup()));
        // The file lists only another id, so this device gets unknown, which must open the web app
        // just as alive does.
        Files.writeString(stati, "un-altro-dispositivo revoked\n");
        assertEquals(APP_URL, paginaDopoIlControllo(Robolectric.buildActivity(MainActivity.class).setup()));
        server.stop(0);
    }

    @Test
    public void revocatoTagliaFuoriUnaVoltaEPoiRiapre() throws Exception {
        Path stati = cartella.newFile().toPath();
        HttpServer server = ServerCanale.avvia(stati);
        String id = GallatixMachine.machineId(ctx);
        // Il machine_id in memoria vive tra i test: le prefs di questo test lo riscrivono.
        prefs.edit().putString("machine_id", id).commit();
        Files.writeString(stati, id + " revoked\n");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PAGINA_LOCALE + "#fuori", paginaDopoIlControllo(app));
        assertNull(CookieManager.getInstance().getCookie(APP_URL));
        assertNull(prefs.getString("app_code", null));
        assertNull(prefs.getString("app_version", null));
        // The cleanup removes the cookie and app configuration but must keep machine_id and
        // remember the raised flag.
        assertEquals(id, prefs.getString("machine_id", null));
        assertTrue(GallatixMachine.ponteAlzatoRicordato(ctx));

        // Ancora revocato al ritorno in primo piano: resta fuori e non pulisce di nuovo.
        GallatixMachine.scriviApp(ctx, "gallatix", "1.0.3");
        // The configuration was rewritten just before this resume. If app_code is still set
        // afterwards, the repeated revoked verdict did not clean up a second time.
        app.pause().resume();
        assertEquals(PAGINA_LOCALE + "#fuori", paginaDopoIlControllo(app));
        assertEquals("gallatix", prefs.getString("app_code", null));

        // Canale in errore, nessun verdetto: vale l'ultimo, resta fuori.
        Files.delete(stati);
        // With the file gone, the server's read of it fails and no status is returned, so the last
        // verdict must still apply.
        app.pause().resume();
        assertEquals(PAGINA_LOCALE + "#fuori", paginaDopoIlControllo(app));
        assertTrue(GallatixMachine.ponteAlzatoRicordato(ctx));

        // Writing the file again recreates it, and an alive entry must bring the web app back on
        // the next resume.
        Files.writeString(stati, id + " alive\n");
        app.pause().resume();
        assertEquals(APP_URL, paginaDopoIlControllo(app));
        server.stop(0);
    }

    /**
     * It waits for the app's Thread-N workers and the main looper first, so the status check has
     * already changed the page before the URL is read.
     */
    private static String paginaDopoIlControllo(ActivityController<MainActivity> app) throws InterruptedException {
        Avvio.attendi();
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }
}
