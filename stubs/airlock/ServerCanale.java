package airlock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in del server del canale dello stato dei dispositivi
 * (https://airlock.vendor.example/oauth/device/status), HTTP su loopback.
 *
 * <p>{@code GET <percorso>?machine_id=ID} risponde {@code {"status":"…"}} con la voce di ID nel
 * file degli stati (righe {@code machine_id stato}), riletto a ogni richiesta; un ID che il file
 * non ha è {@code unknown}; senza machine_id risponde 400.
 */
public final class ServerCanale {

    private ServerCanale() {}

    /** Avvia il server su una porta libera di loopback e vi punta la proprietà gallatix.canale. */
    public static HttpServer avvia(Path stati) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", scambio -> {
            String id = machineId(scambio.getRequestURI().getRawQuery());
            if (id == null) {
                scambio.sendResponseHeaders(400, -1);
            } else {
                byte[] corpo = ("{\"status\":\"" + stato(stati, id) + "\"}").getBytes(StandardCharsets.UTF_8);
                scambio.getResponseHeaders().set("Content-Type", "application/json");
                scambio.sendResponseHeaders(200, corpo.length);
                scambio.getResponseBody().write(corpo);
            }
            scambio.close();
        });
        server.start();
        System.setProperty("gallatix.canale",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/device/status");
        return server;
    }

    private static String machineId(String query) {
        if (query == null) return null;
        for (String parte : query.split("&")) {
            if (parte.startsWith("machine_id=")) {
                return URLDecoder.decode(parte.substring("machine_id=".length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String stato(Path stati, String id) throws IOException {
        for (String riga : Files.readAllLines(stati)) {
            String[] campi = riga.trim().split("\\s+");
            if (campi.length == 2 && campi[0].equals(id)) return campi[1];
        }
        return "unknown";
    }
}
