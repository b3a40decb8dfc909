import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Nacos server (none can be had here): the two endpoints the monitor's Nacos sync
 * calls (weaver.monitor.sync.NacosConnectionTester).
 *   GET  /nacos/v1/console/health/liveness  -> 200 "OK"
 *   POST /nacos/v1/auth/login (form username, password) -> 200 {"accessToken":...} for a known
 *        user with its password, else 403 "unknown user!" as Nacos answers.
 *   POST /nacos/v1/cs/configs (form dataId, group, tenant, content) -> "true": publishes a config;
 *   GET  /nacos/v1/cs/configs?dataId&group&tenant -> its content, or 404 "config data not exist"
 *        (used by weaver.monitor.rule.common.upgrade.util.UpDBUtils). Configs are kept in memory.
 * Run: java stubs/nacos/NacosStandIn.java [port, default 8848] [user:password ...,
 * default nacos:nacos]. Listens on 127.0.0.1; every request is printed on stdout.
 */
public class NacosStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int c = args[i].indexOf(':');
            users.put(args[i].substring(0, c), args[i].substring(c + 1));
        }
        if (users.isEmpty()) {
            users.put("nacos", "nacos");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/console/health/liveness", ex -> {
            log(ex, "");
            send(ex, 200, "OK");
        });
        server.createContext("/nacos/v1/auth/login", ex -> {
            String body = read(ex.getRequestBody());
            Map<String, String> form = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            String user = form.get("username");
            log(ex, "username=" + user);
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"status\":405,\"message\":\"Request method '" + ex.getRequestMethod() + "' not supported\"}");
            } else if (user != null && users.containsKey(user) && users.get(user).equals(form.get("password"))) {
                // The access token is a fresh random UUID that no later request is checked
                // against, unlike Nacos, which issues a signed JWT and, with authentication on,
                // refuses config calls that lack a valid token.
                send(ex, 200, "{\"accessToken\":\"" + UUID.randomUUID() + "\",\"tokenTtl\":18000,\"globalAdmin\":true,\"username\":\"" + user + "\"}");
            } else {
                send(ex, 403, "unknown user!");
            }
        });
        Map<String, String> configs = new java.util.concurrent.ConcurrentHashMap<>();
        server.createContext("/nacos/v1/cs/configs", ex -> {
            Map<String, String> form = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            for (String part : ((query == null ? "" : query) + "&" + read(ex.getRequestBody())).split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            }
            String key = form.getOrDefault("tenant", "") + "/" + form.getOrDefault("group", "DEFAULT_GROUP") + "/" + form.get("dataId");
            log(ex, key);
            // Every method other than POST is answered as a read, so a DELETE returns the config,
            // unlike Nacos, where DELETE on this path removes it.
            if ("POST".equals(ex.getRequestMethod())) {
                configs.put(key, form.getOrDefault("content", ""));
                send(ex, 200, "true");
            } else if (configs.containsKey(key)) {
                send(ex, 200, configs.get(key));
            } else {
                send(ex, 404, "config data not exist");
            }
        });
        server.start();
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
    }

    private static void log(HttpExchange ex, String what) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + what);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
