/*
 * Stand-in for the licence server (core.license.serverUrl), which is not part of this project. It
 * is asked for the AI licence of the upgrade tools (weaver.monitor.upgrade.microup.UpToolsHandler,
 * POST /license/ai). A stand-in grants nothing: every request is refused with
 * 403 {"status":0,"message":"..."}.
 *
 * Run (JDK 11+): java stubs/license-server/LicenseServer.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"status\":0,\"message\":\"licence refused: " + exchange.getRequestURI().getPath()
                    + " is not licensed (licence server stand-in)\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence server stand-in on 127.0.0.1:" + port + " (refuses every request)");
    }
}
