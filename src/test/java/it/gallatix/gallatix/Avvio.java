package it.gallatix.gallatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import airlock.ServerCanale;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Apre l'app come una persona, con Robolectric come host: MainActivity nel suo ciclo di vita.
 * {@code -Dgallatix.androidId=ID} è l'ANDROID_ID del dispositivo; {@code -Dgallatix.stati=FILE}
 * avvia lo stand-in del canale con quel file degli stati. Ogni riga dell'input standard manda
 * l'app in background e di nuovo in primo piano; la fine dell'input la chiude.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void apri() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before the activity is built because machine_id is derived from it.
        // Without the property this stores null, which gives a random id.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("gallatix.androidId"));
        String stati = System.getProperty("gallatix.stati");
        if (stati != null) ServerCanale.avvia(Paths.get(stati));

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        attendiEStampa(app.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            // Each resume reruns the device check, as MainActivityTest shows, so one input line
            // means one new verdict.
            app.pause().resume();
            attendiEStampa(app.get());
        }
        app.pause().stop().destroy();
    }

    /** Attende i thread dell'app (Thread-N), poi esegue ciò che hanno messo sul thread UI. */
    static void attendi() throws InterruptedException {
        // Only default-named threads are joined. A thread started after this snapshot is not
        // awaited, and one that never ends hangs here.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches("Thread-\\d+")) t.join();
        }
        // Runs after the joins so that UI work the finished threads posted is executed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void attendiEStampa(MainActivity app) throws InterruptedException {
        attendi();
        Map<String, ?> prefs = app.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE).getAll();
        System.out.println("machine_id: " + prefs.get("machine_id"));
        System.out.println("pagina: " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("cookie: " + CookieManager.getInstance().getCookie("https://my.vendor.example/"));
        for (String chiave : new String[] {"app_code", "app_version", "ponte_alzato"}) {
            System.out.println(chiave + ": " + prefs.get(chiave));
        }
        for (ShadowLog.LogItem voce : ShadowLog.getLogs()) {
            if (voce.tag.startsWith("Gallatix")) System.out.println("log " + voce.tag + ": " + voce.msg);
        }
        // Cleared so that the next print shows only the new lines.
        ShadowLog.clear();
        System.out.println();
    }
}
