// Stand-in for an InfluxDB 2 server: the HTTP(S) API that influxdb-client-java talks to, answered from seed data.
package com.renritor.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers GET /health, GET /ping, POST /api/v2/signin and /signout, GET /api/v2/buckets, GET /api/v2/users and
 * POST /api/v2/query (Flux, see {@link FluxEngine}). Binds 127.0.0.1 only.
 */
public final class Influx2StubServer {

    private static final String SESSION_COOKIE = "influxdb-oss-session";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new Gson();

    private final Seed seed;
    private final HttpServer server;
    private final ExecutorService pool;
    /**
     * Sessions are kept only in memory and last until signout or stop(). InfluxDB instead expires
     * a session after its configured session length.
     */
    private final Map<String, Seed.User> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Influx2StubServer(Seed seed, HttpServer server) {
        this.seed = seed;
        this.server = server;
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "influx2-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server; port 0 takes a free port, keystore null means plain http. */
    public static Influx2StubServer start(Path seedDir, int port, Path keystore, String password)
            throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer http;
        if (keystore == null) {
            http = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
            http = https;
        }
        Influx2StubServer s = new Influx2StubServer(Seed.load(seedDir), http);
        http.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for the client, e.g. http://127.0.0.1:8086. */
    public String getUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: Influx2StubServer <port> <seedDir> [<pkcs12-keystore> <keystore-password>]");
            System.exit(2);
        }
        Influx2StubServer s = start(Path.of(args[1]), Integer.parseInt(args[0]),
                args.length == 4 ? Path.of(args[2]) : null, args.length == 4 ? args[3] : null);
        System.out.println("Influx2 stand-in server listening on " + s.getUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    private static SSLContext sslContext(Path keystore, String password) throws IOException {
        char[] pw = password == null ? new char[0] : password.toCharArray();
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + keystore + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = queryParams(ex.getRequestURI().getRawQuery());
            if (path.equals("/health") && method.equals("GET")) {
                send(ex, 200, JSON, GSON.toJson(Map.of("name", "influxdb", "message", "ready for queries and writes",
                        "status", "pass", "checks", List.of(), "version", seed.version)));
            } else if (path.equals("/ping") && (method.equals("GET") || method.equals("HEAD"))) {
                ex.getResponseHeaders().set("X-Influxdb-Version", seed.version);
                ex.getResponseHeaders().set("X-Influxdb-Build", "OSS");
                send(ex, 204, null, null);
            } else if (path.equals("/api/v2/signin") && method.equals("POST")) {
                signIn(ex);
            } else if (path.equals("/api/v2/signout") && method.equals("POST")) {
                String session = sessionId(ex);
                if (session != null) {
                    sessions.remove(session);
                }
                send(ex, 204, null, null);
            } else if (!path.startsWith("/api/v2/")) {
                error(ex, 404, "not found", "path not found");
            } else if (!authorized(ex)) {
                error(ex, 401, "unauthorized", "unauthorized access");
            } else if (path.equals("/api/v2/buckets") && method.equals("GET")) {
                buckets(ex, params);
            } else if (path.equals("/api/v2/users") && method.equals("GET")) {
                users(ex);
            } else if (path.equals("/api/v2/query") && method.equals("POST")) {
                query(ex, params);
            } else {
                error(ex, 404, "not found", "path not found");
            }
        } catch (FluxEngine.FluxException e) {
            error(ex, e.status, e.code, e.getMessage());
        } catch (NumberFormatException e) {
            error(ex, 400, "invalid", "not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 500, "internal error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ authentication

    private void signIn(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Seed.User user = null;
        if (header != null && header.matches("Basic [A-Za-z0-9+/=]+")) {
            String[] pair = new String(Base64.getMimeDecoder().decode(header.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            user = seed.users.stream().filter(u -> pair.length == 2 && u.name().equals(pair[0])
                    && u.password().equals(pair[1]) && u.active()).findFirst().orElse(null);
        }
        if (user == null) {
            error(ex, 401, "unauthorized", "unauthorized access");
            return;
        }
        byte[] id = new byte[24];
        random.nextBytes(id);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/api/; HttpOnly");
        send(ex, 204, null, null);
    }

    /** Token in "Authorization: Token ..." or a session cookie from /api/v2/signin. */
    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && (header.startsWith("Token ") || header.startsWith("Bearer "))) {
            // The one seed token grants every /api/v2 route here. InfluxDB checks each token's own
            // permissions per organisation and bucket.
            return header.substring(header.indexOf(' ') + 1).trim().equals(seed.token);
        }
        String session = sessionId(ex);
        Seed.User user = session == null ? null : sessions.get(session);
        return user != null && user.active();
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ resources

    private void buckets(HttpExchange ex, Map<String, String> params) throws IOException {
        checkOrg(params);
        // Only ?name= filters the list here. InfluxDB also pages with limit and offset, and
        // returns more bucket fields such as createdAt, updatedAt and labels.
        list(ex, "buckets", seed.buckets.stream().filter(b -> b.name().equals(params.getOrDefault("name", b.name()))).map(b -> Map.<String, Object>of(
                "id", b.id(), "orgID", seed.orgId, "type", b.name().startsWith("_") ? "system" : "user", "name", b.name(),
                "retentionRules", List.of(Map.of("type", "expire", "everySeconds", b.everySeconds(),
                        "shardGroupDurationSeconds", b.shardGroupDurationSeconds())),
                "links", Map.of("self", "/api/v2/buckets/" + b.id()))));
    }

    private void users(HttpExchange ex) throws IOException {
        list(ex, "users", seed.users.stream().map(u -> Map.<String, Object>of("id", u.id(), "oauthID", "", "name", u.name(),
                "status", u.active() ? "active" : "inactive", "links", Map.of("self", "/api/v2/users/" + u.id()))));
    }

    private static void list(HttpExchange ex, String kind, Stream<Map<String, Object>> items) throws IOException {
        send(ex, 200, JSON, GSON.toJson(Map.of("links", Map.of("self", "/api/v2/" + kind), kind, items.toList())));
    }

    private void query(HttpExchange ex, Map<String, String> params) throws IOException {
        if (!params.containsKey("org") && !params.containsKey("orgID")) {
            throw new FluxEngine.FluxException(400, "invalid", "Please provide either orgID or org");
        }
        checkOrg(params);
        String flux;
        try (InputStream in = ex.getRequestBody()) {
            // The body must be JSON with a string "query". InfluxDB also accepts raw Flux sent as
            // application/vnd.flux. This stub ignores the JSON's dialect, params and now fields,
            // so now() is always the wall clock at request time.
            JsonElement query = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("query");
            flux = query == null || !query.isJsonPrimitive() ? null : query.getAsString();
        } catch (JsonParseException | IllegalStateException e) {
            throw new FluxEngine.FluxException(400, "invalid", "failed to decode request body: " + e.getMessage());
        }
        if (flux == null || flux.isBlank()) {
            throw new FluxEngine.FluxException(400, "invalid", "failed to decode request body: no query");
        }
        List<FluxEngine.Table> tables = new FluxEngine(seed, Instant.now()).run(flux);
        send(ex, 200, "text/csv; charset=utf-8", FluxEngine.toCsv(tables));
    }

    /** Checks ?org= / ?orgID= against the seed's organisation: another one is not found. */
    private void checkOrg(Map<String, String> params) {
        String org = params.get("org");
        String orgId = params.get("orgID");
        if (org != null && !org.equals(seed.orgName)) {
            throw new FluxEngine.FluxException(404, "not found", "organization name \"" + org + "\" not found");
        } else if (orgId != null && !orgId.equals(seed.orgId)) {
            throw new FluxEngine.FluxException(404, "not found", "organization not found");
        }
    }

    // ------------------------------------------------------------------ HTTP and JSON helpers

    private static Map<String, String> queryParams(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, JSON, GSON.toJson(Map.of("code", code, "message", message)));
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
