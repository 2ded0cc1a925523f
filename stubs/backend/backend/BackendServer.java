// Stand-in for the tracking backend that the SDK talks to (token, device registration, events,
// geotags, device settings, config documents). Keeps what it receives in memory for read-back.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class BackendServer {
    /** Paths under the base URL, one per kind of SDK request. */
    public static final String TOKEN = "/auth/token", DEVICES = "/devices", EVENTS = "/events",
            GEOTAGS = "/geotags", SETTINGS = "/settings";

    /** A bearer token this server issued: account, device and expiry (epoch seconds). */
    private record Token(String publishableKey, String deviceId, long exp) {}

    private final HttpServer server;
    private final boolean verbose;
    private final Set<String> activeKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> commands = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private volatile long tokenLifetimeSeconds = 3600;
    public final List<String> tokenRequests = new CopyOnWriteArrayList<>();
    public final List<JsonElement> registrations = new CopyOnWriteArrayList<>();
    public final List<JsonElement> events = new CopyOnWriteArrayList<>();
    public final List<JsonElement> geotags = new CopyOnWriteArrayList<>();
    public final List<String> settingsRequests = new CopyOnWriteArrayList<>();
    /** Every answered request as "METHOD path status", in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private BackendServer(int port, boolean verbose) throws IOException {
        this.verbose = verbose;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, false);
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks the account active: its token requests are answered instead of refused. */
    public void activate(String publishableKey) {
        activeKeys.add(publishableKey);
    }

    /** Ends the account's trial: its token requests and bearer requests get 403 "trial ended". */
    public void endTrial(String publishableKey) {
        activeKeys.remove(publishableKey);
    }

    /** Lifetime of tokens issued from now on; a negative one issues tokens already expired. */
    public void setTokenLifetime(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** The tracking command ("START", "STOP" or null) and config URL (or null) the device's settings carry. */
    public void setCommand(String deviceId, String tracking, String configUrl) {
        JsonObject command = new JsonObject();
        command.addProperty("tracking", tracking);
        command.addProperty("config", configUrl);
        command.addProperty("last_updated_at", Instant.now().toString());
        commands.put(deviceId, command);
    }

    /** Serves json at path (e.g. "/configs/a.json") to anyone, as given. */
    public void putConfig(String path, String json) {
        configs.put(path, json);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonElement body = readBody(exchange);
        if (verbose) System.out.println(method + " " + path + " auth=" + auth + " body=" + body);
        int status;
        String answer;
        if (configs.containsKey(path)) {
            status = 200;
            answer = configs.get(path);
        } else if (path.equals(TOKEN)) {
            String key = auth != null && auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", -1)[0]
                    : null;
            if (key == null || key.isEmpty()) {
                status = 401;
                answer = "unauthorized";
            } else {
                tokenRequests.add(key);
                if (!activeKeys.contains(key)) {
                    status = 403;
                    answer = "trial ended";
                } else {
                    status = 200;
                    answer = issueToken(key, string(body, "device_id"));
                }
            }
        } else {
            Token token = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (token == null || token.exp() <= Instant.now().getEpochSecond()) {
                status = 401;
                answer = "unauthorized";
            } else if (!activeKeys.contains(token.publishableKey())) {
                status = 403;
                answer = "trial ended";
            } else {
                status = 200;
                answer = answerBearer(path, body, token);
                if (answer == null) {
                    status = 404;
                    answer = "not found";
                }
            }
        }
        log.add(method + " " + path + " " + status);
        if (verbose) System.out.println("  -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to an authorized request, or null for an unknown path. */
    private String answerBearer(String path, JsonElement body, Token token) {
        JsonObject answer = new JsonObject();
        switch (path) {
            case DEVICES -> {
                registrations.add(body);
                answer.addProperty("device_id", token.deviceId());
            }
            case EVENTS, GEOTAGS -> {
                List<JsonElement> store = path.equals(EVENTS) ? events : geotags;
                JsonArray items = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
                items.forEach(store::add);
                answer.addProperty("received", items.size());
            }
            case SETTINGS -> {
                settingsRequests.add(token.deviceId());
                JsonObject command = commands.get(token.deviceId());
                if (command != null) answer = command;
            }
            default -> {
                return null;
            }
        }
        return answer.toString();
    }

    /** A JWT-shaped token (header.payload.signature, URL-safe Base64) whose payload holds sub and exp. */
    private String issueToken(String key, String deviceId) {
        long exp = Instant.now().getEpochSecond() + tokenLifetimeSeconds;
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", deviceId);
        payload.addProperty("exp", exp);
        payload.addProperty("jti", tokens.size() + 1);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String jwt = enc.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        tokens.put(jwt, new Token(key, deviceId, exp));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", jwt);
        answer.addProperty("expires_in", tokenLifetimeSeconds);
        return answer.toString();
    }

    private static String string(JsonElement body, String name) {
        JsonElement value = body.isJsonObject() ? body.getAsJsonObject().get(name) : null;
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The request's JSON body, gunzipped when the SDK sent it gzip-encoded; JsonNull when empty. */
    private static JsonElement readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            byte[] raw = in.readAllBytes();
            in = raw.length == 0 ? InputStream.nullInputStream() : new GZIPInputStream(new java.io.ByteArrayInputStream(raw));
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** Starts on the port of the app's base URL: args[0], else $BACKEND_PORT, else 8089; prints what it receives. */
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("BACKEND_PORT", "8089");
        new BackendServer(Integer.parseInt(port), true);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
