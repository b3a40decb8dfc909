/*
 * Stand-in for the agent that runs on every managed machine (not part of this project).
 * It joins the monitor over its Netty TCP channel, sends heartbeat data, gets its callbacks
 * answered, sends files over the channel, and serves the HTTP module calls the monitor makes
 * (module e-monitor-robot: executeCommand, readFile, upload, status, and the services'
 * stopServer, startServer, serverStatus; module e-monitor-robot-upgrade: bakFiles, overwriteFile, changeNginxConfig)
 * by doing the work on this machine. A service here is its install path: bin/start.sh starts it,
 * bin/stop.sh stops it, bin/status.sh exits 0 while it runs.
 *
 * java weaver.stubs.agent.AgentStandIn [--monitor 127.0.0.1:9099] [--ip 127.0.0.2] [--http-port 8151]
 *                                      [--heartbeat 10] [--send FILE]... [--join false]
 * (--join false: sends data without joining first, as from an address the monitor does not know)
 */
package weaver.stubs.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AgentStandIn {

    static final int MAGIC = 0x12345678;
    static final byte DATA = 1, CALL_BACK = 2, FILE = 3, JOIN_CLUSTER = 4;

    final String ip;
    /** the HTTP port; 0 at the start takes a free one */
    int httpPort;
    private Socket socket;
    private OutputStream out;
    private HttpServer http;
    /** answers to packets sent with a callback, by callback id */
    private final Map<String, CompletableFuture<JSONObject>> callbacks = new HashMap<>();
    /** file packets the monitor sent back (its ACKs) */
    private final BlockingQueue<JSONObject> fileAcks = new LinkedBlockingQueue<>();

    public AgentStandIn(String ip, int httpPort) {
        this.ip = ip;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws Exception {
        Map<String, List<String>> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.computeIfAbsent(args[i].replaceFirst("^--", ""), k -> new ArrayList<>()).add(args[i + 1]);
        }
        String[] monitor = opt(opts, "monitor", "127.0.0.1:9099").split(":");
        AgentStandIn agent = new AgentStandIn(opt(opts, "ip", "127.0.0.2"), Integer.parseInt(opt(opts, "http-port", "8151")));
        agent.startHttp();
        agent.connect(monitor[0], Integer.parseInt(monitor[1]));
        if (Boolean.parseBoolean(opt(opts, "join", "true"))) {
            agent.join();
            log("joined " + opt(opts, "monitor", "127.0.0.1:9099") + " as " + agent.ip + ":" + agent.httpPort);
        }
        for (String file : opts.getOrDefault("send", new ArrayList<>())) {
            log("sent " + file + ": " + agent.sendFile(new File(file), null, new File(file).getName()).get(60, TimeUnit.SECONDS));
        }
        long period = Long.parseLong(opt(opts, "heartbeat", "10"));
        while (true) {
            try {
                JSONObject answer = agent.sendData(agent.ip, heartbeatData()).get(period, TimeUnit.SECONDS);
                log("heartbeat answered: " + answer);
            } catch (java.util.concurrent.TimeoutException e) {
                log("heartbeat not answered (is " + agent.ip + " registered in monitoragent?)");
            }
            Thread.sleep(period * 1000);
        }
    }

    private static String opt(Map<String, List<String>> opts, String name, String dflt) {
        return opts.containsKey(name) ? opts.get(name).get(0) : dflt;
    }

    static void log(String msg) {
        System.out.println("[agent] " + msg);
    }

    /** the machine's load and memory, as the heartbeat data */
    static Map<String, Object> heartbeatData() throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hostname", InetAddress.getLocalHost().getHostName());
        File loadavg = new File("/proc/loadavg");
        if (loadavg.exists()) {
            data.put("loadavg", new String(Files.readAllBytes(loadavg.toPath()), StandardCharsets.UTF_8).trim());
        }
        data.put("time", System.currentTimeMillis());
        return data;
    }

    // ---------------------------------------------------------------- the TCP channel

    public void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::readLoop, "agent-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public int httpPort() {
        return httpPort;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    public void join() throws IOException {
        JSONObject packet = new JSONObject();
        packet.put("ip", ip);
        packet.put("monitorId", ip + ":" + httpPort);
        packet.put("containerDeploy", false);
        sendPacket(JOIN_CLUSTER, packet);
    }

    /**
     * Sends a data packet as from agentIp, with a callback; the future ends with the monitor's
     * callback packet.
     */
    public CompletableFuture<JSONObject> sendData(String agentIp, Object data) throws IOException {
        String id = UUID.randomUUID().toString();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        synchronized (callbacks) {
            callbacks.put(id, answer);
        }
        JSONObject packet = new JSONObject();
        packet.put("ip", agentIp);
        packet.put("data", data);
        packet.put("callBackByte", id.getBytes(StandardCharsets.UTF_8));
        sendPacket(DATA, packet);
        return answer;
    }

    /**
     * Announces file, waits for the monitor's ACK, then sends its content. The future ends with
     * the number of bytes sent.
     */
    public CompletableFuture<Long> sendFile(File file, String destPath, String destFileName) throws IOException {
        JSONObject packet = new JSONObject();
        packet.put("taskId", UUID.randomUUID().toString());
        packet.put("file", file.getAbsolutePath());
        packet.put("fileLength", file.length());
        packet.put("destPath", destPath);
        packet.put("destFileName", destFileName);
        packet.put("ACK", 0);
        sendPacket(FILE, packet);
        return CompletableFuture.supplyAsync(() -> {
            try {
                JSONObject ack = fileAcks.poll(30, TimeUnit.SECONDS);
                if (ack == null) {
                    throw new IllegalStateException("no ACK for " + file);
                }
                byte[] content = Files.readAllBytes(file.toPath());
                for (int off = 0; off < content.length; off += 8192) {
                    int n = Math.min(8192, content.length - off);
                    byte[] chunk = new byte[n];
                    System.arraycopy(content, off, chunk, 0, n);
                    writeFrame(chunk);
                }
                return (long) content.length;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void sendPacket(byte command, JSONObject packet) throws IOException {
        byte[] json = JSON.toJSONBytes(packet);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeInt(payload, MAGIC);
        payload.write(command);
        payload.write(json);
        writeFrame(payload.toByteArray());
    }

    /** agent to monitor: varint32 length, then a 4-byte length, then the payload */
    public synchronized void writeFrame(byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int length = payload.length + 4;
        while ((length & ~0x7F) != 0) {
            frame.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        frame.write(length);
        writeInt(frame, payload.length);
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** monitor to agent: a 4-byte length, then magic number, command byte and JSON */
    private void readLoop() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream payload = new DataInputStream(new java.io.ByteArrayInputStream(frame));
                if (payload.readInt() != MAGIC) {
                    log("unknown frame of " + frame.length + " bytes");
                    continue;
                }
                byte command = payload.readByte();
                JSONObject packet = JSON.parseObject(new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8));
                if (command == CALL_BACK) {
                    String id = new String(packet.getBytes("callBackByte"), StandardCharsets.UTF_8);
                    CompletableFuture<JSONObject> answer;
                    synchronized (callbacks) {
                        answer = callbacks.remove(id);
                    }
                    if (answer != null) {
                        answer.complete(packet);
                    }
                } else if (command == FILE) {
                    fileAcks.add(packet);
                } else {
                    log("packet " + command + ": " + packet);
                }
            }
        } catch (IOException e) {
            log("channel closed: " + e);
        }
    }

    // ---------------------------------------------------------------- the HTTP modules

    public void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(ip, httpPort), 16);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/e-monitor-robot/", this::handle);
        http.createContext("/e-monitor-robot-upgrade/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        JSONObject answer = new JSONObject();
        int code = 200;
        try {
            switch (method) {
                case "executeCommand":
                    executeCommand(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), answer);
                    break;
                case "readFile": {
                    File file = new File(JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getString("path"));
                    answer.put("status", "1");
                    answer.put("result", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    break;
                }
                case "upload":
                    upload(query(exchange.getRequestURI().getRawQuery()), body, answer);
                    break;
                case "status":
                    answer.put("status", "1");
                    answer.put("result", heartbeatData());
                    break;
                case "stopServer":
                case "startServer":
                case "serverStatus":
                    serverScript(method, JSON.parseObject(new String(body, StandardCharsets.UTF_8)), answer);
                    break;
                case "bakFiles":
                    bakFiles(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), answer);
                    break;
                case "overwriteFile":
                    overwriteFile(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), answer);
                    break;
                case "changeNginxConfig":
                    answer = changeNginxConfig(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
                    break;
                default:
                    code = 404;
                    answer.put("status", "0");
                    answer.put("msg", "unknown method " + method);
            }
        } catch (Exception e) {
            answer.put("status", "0");
            answer.put("msg", e.toString());
        }
        log("http " + method + " -> " + answer.getString("status"));
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void executeCommand(JSONObject params, JSONObject answer) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", params.getString("command")).redirectErrorStream(true);
        if (params.getString("dir") != null) {
            builder.directory(new File(params.getString("dir")));
        }
        Process process = builder.start();
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
            try {
                return readAll(process.getInputStream());
            } catch (IOException e) {
                return new byte[0];
            }
        });
        long timeout = params.containsKey("timeout") ? params.getLongValue("timeout") : 60000L;
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
        }
        answer.put("status", process.isAlive() || process.exitValue() != 0 ? "0" : "1");
        answer.put("result", new String(output.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8));
        answer.put("exitCode", process.isAlive() ? -1 : process.exitValue());
    }

    /**
     * Runs the service's script (bin/stop.sh, bin/start.sh, bin/status.sh of its install path);
     * serverStatus answers whether it runs.
     */
    private static void serverScript(String method, JSONObject params, JSONObject answer) throws Exception {
        String script = method.equals("stopServer") ? "stop.sh" : method.equals("startServer") ? "start.sh" : "status.sh";
        File bin = new File(params.getString("installPath"), "bin");
        if (!new File(bin, script).isFile()) {
            answer.put("status", "0");
            answer.put("msg", "no " + script + " in " + bin);
            return;
        }
        Process process = new ProcessBuilder("sh", script).directory(bin).redirectErrorStream(true)
                .redirectOutput(new File(bin, script + ".out")).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        int code = ended ? process.exitValue() : -1;
        if (method.equals("serverStatus")) {
            answer.put("status", "1");
            answer.put("result", code == 0);
        } else {
            answer.put("status", code == 0 ? "1" : "0");
            answer.put("result", code);
        }
    }

    /**
     * Switches the maintenance mode of the front server's nginx on this machine (conf.d/weapp.conf
     * beside its install path): on (maintenanceEnable 1) keeps the file as nginxBak/weapp.conf_<configId>
     * beside conf.d and answers every server block but the one listening on 9081 with
     * "return 302 <configContent>"; off (0) puts that backup back.
     */
    private static JSONObject changeNginxConfig(JSONObject params) throws IOException {
        File conf = new File(new File(params.getJSONObject("upServerInfo").getString("installPath")).getParentFile(), "conf.d/weapp.conf");
        String configId = params.getString("configId");
        String url = params.getString("configContent");
        File bak = new File(conf.getParentFile().getParentFile(), "nginxBak/weapp.conf_" + configId);
        JSONObject answer = new JSONObject();
        answer.put("status", 0);
        if (configId == null || configId.isEmpty() || !conf.isFile()) {
            answer.put("message", "no configId or no " + conf);
        } else if ("1".equals(params.getString("maintenanceEnable")) && url != null && url.trim().matches("[^\\s;{}\"']+")) {
            bak.getParentFile().mkdirs();
            Files.copy(conf.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder();
            java.util.regex.Matcher server = java.util.regex.Pattern.compile("(?m)^[ \\t]*server\\s*\\{").matcher(text);
            int from = 0;
            while (server.find(from)) {
                int end = server.end(), depth = 1;
                while (depth > 0) {
                    char c = text.charAt(end++);
                    depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                }
                String block = text.substring(server.start(), end);
                out.append(text, from, server.start());
                if (block.matches("(?s).*\\blisten\\s[^;]*\\b9081\\b.*")) {
                    out.append(block);
                } else {
                    out.append("server {\n");
                    java.util.regex.Matcher listen = java.util.regex.Pattern.compile("(?m)^\\s*(listen\\s[^;]*;)").matcher(block);
                    while (listen.find()) {
                        out.append("    ").append(listen.group(1)).append("\n");
                    }
                    out.append("    server_name 0.0.0.0;\n    return 302 ").append(url.trim()).append(";\n}");
                }
                from = end;
            }
            out.append(text.substring(from));
            Files.write(conf.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            answer.put("status", 1);
        } else if ("0".equals(params.getString("maintenanceEnable")) && bak.isFile()) {
            Files.copy(bak.toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING);
            answer.put("status", 1);
        } else {
            answer.put("message", "maintenanceEnable " + params.getString("maintenanceEnable") + ", configContent " + url + ", backup " + bak.isFile());
        }
        return answer;
    }

    /**
     * Zips the files of the install path that the package's rootDir would replace into bakPath.
     */
    private static void bakFiles(JSONObject params, JSONObject answer) throws IOException {
        String root = params.getString("rootDir") + "/";
        File install = new File(params.getString("installPath"));
        File bak = new File(params.getString("bakPath"));
        bak.getParentFile().mkdirs();
        int n = 0;
        try (java.util.zip.ZipFile pkg = new java.util.zip.ZipFile(params.getString("packagePath"));
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(bak))) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(pkg.entries())) {
                if (e.isDirectory() || !e.getName().startsWith(root)) continue;
                String rel = e.getName().substring(root.length());
                File existing = new File(install, rel);
                if (existing.isFile()) {
                    out.putNextEntry(new java.util.zip.ZipEntry(rel));
                    out.write(Files.readAllBytes(existing.toPath()));
                    out.closeEntry();
                    n++;
                }
            }
        }
        answer.put("status", "1");
        answer.put("result", n);
    }

    /**
     * Puts the files under the package's rootDir into the install path.
     */
    private static void overwriteFile(JSONObject params, JSONObject answer) throws IOException {
        String root = params.getString("rootDir") + "/";
        File install = new File(params.getString("installPath")).getCanonicalFile();
        int n = 0;
        try (java.util.zip.ZipFile pkg = new java.util.zip.ZipFile(params.getString("packagePath"))) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(pkg.entries())) {
                if (e.isDirectory() || !e.getName().startsWith(root)) continue;
                File dest = new File(install, e.getName().substring(root.length())).getCanonicalFile();
                if (!dest.toPath().startsWith(install.toPath())) continue;
                dest.getParentFile().mkdirs();
                try (InputStream in = pkg.getInputStream(e)) {
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                n++;
            }
        }
        answer.put("status", "1");
        answer.put("result", n);
    }

    private static void upload(Map<String, String> query, byte[] body, JSONObject answer) throws IOException {
        File dir = new File(query.get("destPath"));
        File dest = new File(dir, new File(query.get("fileName")).getName());
        if (dest.exists() && !Boolean.parseBoolean(query.get("override"))) {
            answer.put("status", "0");
            answer.put("msg", "exists: " + dest);
            return;
        }
        dir.mkdirs();
        File tmp = new File(dir, dest.getName() + ".part");
        Files.write(tmp.toPath(), body);
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        answer.put("status", "1");
        answer.put("result", dest.getAbsolutePath());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
