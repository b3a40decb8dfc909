/*
 * Keeps each POSTed path and JSON body in one list, guarded by the instance lock, which the HTTP
 * handler and the received and clear methods all share.
 */
package weaver.stubs.webhook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stands in for the message channels the warnings are pushed to: a chat-group webhook and the WeChat
 * message API. Every POST (any path, e.g. /webhook/ops or /cgi-bin/message/send) is taken as a message,
 * kept with its path and JSON body, and answered {"errcode":0,"errmsg":"ok"}; GET /received lists the
 * messages taken so far, DELETE /received forgets them. Usage: WebhookStandIn [port] (default 8092).
 */
public class WebhookStandIn {

    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<>();

    public WebhookStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String answer;
        // Every POST is answered errcode 0, whatever its path or token, unlike the WeChat message
        // API, which rejects a missing or invalid access_token with a nonzero errcode.
        if ("POST".equalsIgnoreCase(method)) {
            JSONObject message = new JSONObject();
            message.put("path", exchange.getRequestURI().toString());
            message.put("body", JSON.parseObject(read(exchange.getRequestBody())));
            synchronized (this) {
                received.add(message);
            }
            System.out.println("message taken: " + message.toJSONString());
            answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        } else if ("DELETE".equalsIgnoreCase(method)) {
            clear();
            answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        } else {
            answer = JSON.toJSONString(received());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        new WebhookStandIn(port).start();
        System.out.println("webhook / WeChat stand-in on http://127.0.0.1:" + port + "/");
    }
}
