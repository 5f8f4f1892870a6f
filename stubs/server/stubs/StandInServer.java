// Stand-in for three outside servers the app calls: the GST taxpayer look-up service
// (GstUtils.fetchGstinInfo), the maker's daily config server (GstUtils.fetchServerConfig)
// and the host of notification images. Loopback only; data in stubs/server/data.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    private final HttpServer server;
    private final Path data = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
    private final AtomicInteger lookups = new AtomicInteger();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lookup", ex -> answer(ex, () -> lookup(query(ex))));
        server.createContext("/config", ex -> answer(ex, () -> config(query(ex))));
        server.createContext("/image/", this::image);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String lookupUrl() {
        return baseUrl() + "/lookup?gstin=%s&id=%s";
    }

    public String configUrl() {
        return baseUrl() + "/config";
    }

    public String imageUrl(String name) {
        return baseUrl() + "/image/" + name;
    }

    public int lookups() {
        return lookups.get();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject lookup(Map<String, String> query) throws Exception {
        lookups.incrementAndGet();
        String gstin = query.getOrDefault("gstin", "").trim();
        JSONArray taxpayers = new JSONArray(read("taxpayers.json"));
        for (int i = 0; i < taxpayers.length(); i++) {
            JSONObject record = taxpayers.getJSONObject(i);
            if (record.getString("gstin").equalsIgnoreCase(gstin)) {
                return new JSONObject().put("taxpayerInfo", record);
            }
        }
        return new JSONObject().put("error", "not found");
    }

    private JSONObject config(Map<String, String> query) throws Exception {
        JSONObject conf = new JSONObject(read("config.json"));
        JSONObject out = new JSONObject()
                .put("ua", conf.getString("ua"))
                .put("gm_tgu", conf.getString("gm_tgu"))
                .put("version", conf.getInt("version"));
        int sent;
        try {
            sent = Integer.parseInt(query.getOrDefault("promo_version", "0"));
        } catch (NumberFormatException e) {
            sent = 0;
        }
        if (conf.getInt("promo_version") > sent) {
            out.put("promo_version", conf.getInt("promo_version"))
                    .put("promo_package", conf.getString("promo_package"))
                    .put("promo_image64", Base64.getEncoder().encodeToString(
                            Files.readAllBytes(data.resolve(conf.getString("promo_image")))))
                    .put("promo_description", conf.getString("promo_description"));
        }
        return out;
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/image/".length());
        Path file = data.resolve(name);
        if (!name.matches("[\\w-]+\\.png") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    private void answer(HttpExchange ex, Answer answer) throws IOException {
        try {
            send(ex, 200, "application/json; charset=utf-8", answer.get().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Look-up: " + s.lookupUrl());
        System.out.println("Config:  " + s.configUrl());
        System.out.println("Image:   " + s.imageUrl("placeholder.png"));
    }
}
