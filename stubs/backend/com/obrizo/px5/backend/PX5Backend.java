/*
 * Stand-in for the PX5 back end (https://api.notify-cloud.example/), which queues pushes for
 * devices and can't be had here: a small HTTPS server that takes the SDK's two POSTs, remembers
 * each install's push id and queues the messages sent for registered installs.
 */
package com.obrizo.px5.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PX5Backend {

    private static final String REGISTER = "/api/identity/registerpush.json/";
    private static final String QUEUE = "/api/message/queue/push.json/";

    /** Every request taken, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The push id each install registered. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    /** The messages queued for each install. */
    public final Map<String, List<JSONObject>> queues = new ConcurrentHashMap<>();
    private HttpsServer server;

    public static class Request {
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;

        Request(String path, String query, String authorization, String body) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    /** Serves on this machine's loopback, with the key in the given PKCS12 store. */
    public void start(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        // Under Robolectric "TLS" is Conscrypt's; a SunJSSE context resets every connection there.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(new Request(path, query, authorization, body));

        String[] ids;
        int status = 404;
        JSONObject answer = new JSONObject();
        try {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                status = 401;
            } else if (!"POST".equals(exchange.getRequestMethod()) || query == null
                    || !query.startsWith("dtype=android")) {
                status = 400;
            } else if ((ids = ids(path, REGISTER)) != null) {
                pushIds.put(ids[0], ids[1]);
                answer.put("install", ids[0]).put("pushid", ids[1]);
                status = 200;
            } else if ((ids = ids(path, QUEUE)) != null && pushIds.containsKey(ids[1])) {
                List<JSONObject> queue = queues.computeIfAbsent(ids[1], install -> new CopyOnWriteArrayList<>());
                queue.add(new JSONObject(body));
                answer.put("project", ids[0]).put("install", ids[1]).put("queued", queue.size());
                status = 200;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** The two ids that follow the prefix, or null when the path has another form. */
    private static String[] ids(String path, String prefix) {
        if (!path.startsWith(prefix)) {
            return null;
        }
        String[] ids = path.substring(prefix.length()).split("/", -1);
        return ids.length == 2 && !ids[0].isEmpty() && !ids[1].isEmpty() ? ids : null;
    }
}
