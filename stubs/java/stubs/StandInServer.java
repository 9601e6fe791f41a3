/*
 * Stand-in for the outside https services the app calls (weather stations, forecast, licence server, update
 * manifest). One HTTPS server on 127.0.0.1:443, where stubs/hosts points the app's hosts, answers each path in
 * the format its caller parses, computing every answer at request time from an input file of readings (the
 * file named by the system property stubs.input; stubs/sample-input.json by default; format in README).
 * A service that the input leaves out answers as it does when down, with an HTTP error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static HttpsServer server;

    private StandInServer() { }

    /** An answer: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply down(String service) {
            return new Reply(503, "text/plain", service + " indisponible");
        }
    }

    /** Starts the server once per JVM; the certificate comes from the key store that the build makes. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            // Another class loader of this JVM already serves; it reads the same input file.
            return;
        }
        created.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        created.createContext("/", StandInServer::handle);
        created.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    static JSONObject input() throws Exception {
        String path = System.getProperty("stubs.input", "stubs/sample-input.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            reply = route(host, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    body, input());
        } catch (Exception error) {
            reply = new Reply(500, "text/plain", String.valueOf(error));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply route(String host, String path, Map<String, String> query, String body, JSONObject input)
            throws Exception {
        switch (host) {
            case "www.meteoplug.com": return WeatherStandIns.meteoplug(query, input);
            case "api.windspots.org": return WeatherStandIns.windspots(query, input);
            case "data.geo.admin.ch": return WeatherStandIns.meteoSwiss(path, input);
            case "www.balisemeteo.com": return WeatherStandIns.ffvl(query, input);
            case "api.pioupiou.fr": return WeatherStandIns.pioupiou(path, input);
            case "api.open-meteo.com": return WeatherStandIns.openMeteo(query, input);
            case "alerte-wing.example": return LicenceStandIn.answer(path, new JSONObject(body));
            case "updates.example": return update(path, input);
            default: return new Reply(404, "text/plain", "Hôte inconnu : " + host);
        }
    }

    /** The update manifest: the input's "update" object as it stands. */
    private static Reply update(String path, JSONObject input) {
        JSONObject manifest = input.optJSONObject("update");
        if (!"/api/update".equals(path) || manifest == null) return new Reply(404, "text/plain", "Aucun manifeste");
        return new Reply(200, "application/json", manifest.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
