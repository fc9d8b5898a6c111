/*
 * Robolectric tests for GallatixMachine's static helpers, all sharing the app's "gallatix_device"
 * preferences. They cover four behaviours: the machine_id, derived from ANDROID_ID or random, and
 * how it persists; app configuration written only on change; ricordaPonte reporting only changes
 * of the stored flag; and statoDispositivo giving no verdict for a non-200 reply.
 * machineIdAlRiavvio clears the static cache before each read, so every call goes back to the
 * preferences and ANDROID_ID as a fresh process would.
 */
package it.gallatix.gallatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GallatixMachineTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("gallatix_device", Context.MODE_PRIVATE);

    @Test
    public void machineIdDallAndroidIdOppureCasualeEConservato() throws Exception {
        // A usable ANDROID_ID yields a fixed id, so after the preferences are cleared the same
        // value must come back.
        String derivato = machineIdAlRiavvio("abc123");
        assertEquals("1142b2ca-22d0-a34c-b2f8-e8b26365e7ea", derivato);
        prefs.edit().clear().commit();
        assertEquals(derivato, machineIdAlRiavvio("abc123"));

        // For a null ANDROID_ID and for this value, the test expects a random id. It stays stable
        // while the preferences keep it and changes once they are cleared.
        for (String degenere : new String[] {null, "9774d56d682e549c"}) {
            prefs.edit().clear().commit();
            String casuale = machineIdAlRiavvio(degenere);
            assertEquals(casuale, machineIdAlRiavvio(degenere));
            prefs.edit().clear().commit();
            assertNotEquals(casuale, machineIdAlRiavvio(degenere));
        }
    }

    @Test
    public void scriviAppScriveSoloSeCambia() {
        GallatixMachine.scriviApp(ctx, "gallatix", "1.0.3");
        // Repeating identical values must not log a write, so only two of the three calls count.
        GallatixMachine.scriviApp(ctx, "gallatix", "1.0.3");
        GallatixMachine.scriviApp(ctx, "gallatix", "1.0.4");
        assertEquals(2, ShadowLog.getLogsForTag("GallatixMachine").stream()
                .filter(voce -> voce.msg.startsWith("configurazione app scritta")).count());
        assertEquals("1.0.4", prefs.getString("app_version", null));
    }

    @Test
    public void ricordaPonteRiferisceSoloIlCambio() {
        // The expected results show true only when the stored flag flips: false then false gives
        // false, false to true gives true, and true to true gives false.
        assertFalse(GallatixMachine.ricordaPonte(ctx, false));
        assertTrue(GallatixMachine.ricordaPonte(ctx, true));
        assertFalse(GallatixMachine.ricordaPonte(ctx, true));
        assertTrue(GallatixMachine.ponteAlzatoRicordato(ctx));
        assertTrue(GallatixMachine.ricordaPonte(ctx, false));
    }

    @Test
    public void statoDispositivoSenzaVerdettoSeNon200() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", scambio -> {
            byte[] corpo = "{\"status\":\"revoked\"}".getBytes(StandardCharsets.UTF_8);
            // The body does carry a status, but the 503 code must make statoDispositivo ignore it
            // and return an empty string.
            scambio.sendResponseHeaders(503, corpo.length);
            scambio.getResponseBody().write(corpo);
            scambio.close();
        });
        server.start();
        System.setProperty("gallatix.canale", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            assertEquals("", GallatixMachine.statoDispositivo(ctx));
        } finally {
            // Clearing the property in finally keeps later tests from calling the stopped server.
            System.clearProperty("gallatix.canale");
            server.stop(0);
        }
    }

    /** Come in un nuovo processo: nessun machine_id in memoria, ANDROID_ID dato. */
    private String machineIdAlRiavvio(String androidId) throws Exception {
        // Without resetting the static field cached to null, an id from an earlier call would be
        // returned without consulting the preferences or ANDROID_ID.
        Field cached = GallatixMachine.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return GallatixMachine.machineId(ctx);
    }
}
