/*
 * Stand-in for the report server, which cannot be had here: a small HTTP server on 127.0.0.1
 * that checks each request's sign and batchId the way the server does and keeps what it accepts.
 */
package reportserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {
    /** Answered when the body does not parse, the sign or the batchId is wrong. */
    static final String BAD_BODY = "90099", BAD_SIGN = "90102", BAD_BATCH = "90103";
    static final String ACCEPTED = "00000";

    private final String appKey;
    private final HttpServer server;
    private final Map<String, JsonObject> stored = new LinkedHashMap<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private int refused = 0;

    public ReportServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/jpostbeApi/userAction/save";
    }

    /** Each accepted item by buryingId, in the order first received. */
    public synchronized Map<String, JsonObject> stored() {
        return new LinkedHashMap<>(stored);
    }

    /** Each accepted request, in the order received. */
    public synchronized List<JsonObject> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int refused() {
        return refused;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        synchronized (this) {
            String code;
            try {
                code = check(body);
            } catch (Exception e) {
                code = BAD_BODY;
            }
            if (!ACCEPTED.equals(code)) {
                refused++;
            }
            answer = ("{\"respCode\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String check(String body) throws Exception {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonArray items = request.getAsJsonArray("buryingInfo");
        if (items == null || !request.has("sign")) {
            return BAD_BODY;
        }

        TreeMap<String, String> fields = new TreeMap<>();
        for (Map.Entry<String, JsonElement> field : request.entrySet()) {
            if (!field.getKey().equals("sign") && !field.getKey().equals("buryingInfo") && !field.getValue().isJsonNull()) {
                fields.put(field.getKey(), field.getValue().getAsString());
            }
        }
        List<String> pairs = new ArrayList<>();
        fields.forEach((key, value) -> pairs.add(key + "=" + value));
        if (!hmac("POST" + String.join("&", pairs)).equals(request.get("sign").getAsString())) {
            return BAD_SIGN;
        }

        StringBuilder ids = new StringBuilder();
        for (JsonElement item : items) {
            ids.append(item.getAsJsonObject().get("buryingId").getAsString());
        }
        if (!md5(ids.toString()).equals(request.get("batchId").getAsString())) {
            return BAD_BATCH;
        }

        requests.add(request);
        for (JsonElement item : items) {
            stored.putIfAbsent(item.getAsJsonObject().get("buryingId").getAsString(), item.getAsJsonObject());
        }
        return ACCEPTED;
    }

    private String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
