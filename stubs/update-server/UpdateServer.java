/*
 * Stand-in for the update server of the rule packages (core.updateRule.serverUrl), which is not
 * part of this project. It serves the two calls of weaver.monitor.http.UpgradeHttpClient:
 *
 *   POST /publicKey  form field publicKey: answers the key in <dir>/publickey when that file
 *                    exists and holds another key, else an empty body (the posted key is current);
 *   POST /           JSON [{"clusterId":..,"version":..}, ...], the monitor's loaded packages:
 *                    answers a zip of the rule-* directories in <dir> (rule.properties + jars)
 *                    whose version is newer than the loaded one or whose cluster is not loaded,
 *                    each as <directory name>/..., or an empty body when none is.
 *
 * and the online-upgrade download of the upgrade tools (weaver.monitor.upgrade.microup.UpToolsHandler):
 *
 *   GET /onlineUpg/info                the newest file in <dir>/onlineUpg as {"name","size","md5"},
 *                                      or {} when there is none;
 *   GET /onlineUpg/download?name=N     that file's bytes (404 when absent), at most <rate> bytes a
 *                                      second when a rate is given (a remote link's speed).
 *
 * Run (JDK 11+): java stubs/update-server/UpdateServer.java <port> <dir> [rate]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    private static final Pattern OBJECT = Pattern.compile("\\{[^}]*}");
    private static final Pattern FIELD = Pattern.compile("\"(clusterId|version)\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/publicKey", exchange -> answer(exchange, publicKey(dir, read(exchange))));
        long rate = args.length > 2 ? Long.parseLong(args[2]) : 0;
        File upg = new File(dir, "onlineUpg");
        server.createContext("/onlineUpg/info", exchange -> answer(exchange, onlineUpgInfo(upg)));
        server.createContext("/onlineUpg/download", exchange -> download(exchange, upg, rate));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> answer(exchange, newerRules(dir, read(exchange))));
        server.start();
        System.out.println("update server stand-in on 127.0.0.1:" + port + ", rule directories in " + dir.getAbsolutePath());
    }

    private static byte[] publicKey(File dir, String form) throws IOException {
        String posted = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("publicKey=")) {
                posted = URLDecoder.decode(pair.substring("publicKey=".length()), "UTF-8");
            }
        }
        File keyFile = new File(dir, "publickey");
        String key = keyFile.isFile() ? new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim() : "";
        return key.isEmpty() || key.equals(posted.trim()) ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] onlineUpgInfo(File upg) throws IOException {
        File[] files = upg.listFiles(File::isFile);
        File newest = null;
        for (File f : files == null ? new File[0] : files) {
            if (newest == null || f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        if (newest == null) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        String md5;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(newest.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            md5 = hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return ("{\"name\":\"" + newest.getName() + "\",\"size\":" + newest.length() + ",\"md5\":\"" + md5 + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void download(HttpExchange exchange, File upg, long rate) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = query != null && query.startsWith("name=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
        File file = new File(upg, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody(); FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[rate > 0 ? (int) Math.max(1, Math.min(8192, rate / 10)) : 8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
                if (rate > 0) {
                    Thread.sleep(n * 1000L / rate);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] newerRules(File dir, String json) throws IOException {
        Map<String, String> loaded = new HashMap<>();
        Matcher object = OBJECT.matcher(json);
        while (object.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(object.group());
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            loaded.put(fields.get("clusterId"), fields.get("version"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] ruleDirs = dir.listFiles(f -> f.isDirectory() && f.getName().startsWith("rule-") && new File(f, "rule.properties").isFile());
            for (File ruleDir : ruleDirs == null ? new File[0] : ruleDirs) {
                Properties prop = new Properties();
                try (Reader reader = new InputStreamReader(new FileInputStream(new File(ruleDir, "rule.properties")), StandardCharsets.UTF_8)) {
                    prop.load(reader);
                }
                String clusterId = prop.getProperty("clusterId", ruleDir.getName()).trim();
                String version = prop.getProperty("version", prop.getProperty("ruleVersion", "")).trim();
                if (loaded.containsKey(clusterId) && compare(version, loaded.get(clusterId)) <= 0) {
                    continue;
                }
                File[] files = ruleDir.listFiles(File::isFile);
                for (File file : files == null ? new File[0] : files) {
                    zip.putNextEntry(new ZipEntry(ruleDir.getName() + "/" + file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
                count++;
            }
        }
        return count == 0 ? new byte[0] : bytes.toByteArray();
    }

    /**
     * Dotted versions compared part by part, numerically where both parts are numbers.
     */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
