/*
 * Stand-in for the Arthas tunnel server (not part of this project) that the monitor's Arthas relay
 * connects to at ws://127.0.0.1:7777/ws?method=connectArthas&id=<targetId>. A plain WebSocket
 * server: each text message is taken as an Arthas command and answered from this JVM
 * (version, jvm, thread, sysprop NAME); any other text gets Arthas's "command not found" answer.
 *
 * java weaver.stubs.tunnel.ArthasTunnelStandIn [port]
 */
package weaver.stubs.tunnel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class ArthasTunnelStandIn implements AutoCloseable {

    private final ServerSocket server;

    public ArthasTunnelStandIn(int port) throws IOException {
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "tunnel-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        new ArthasTunnelStandIn(port);
        System.out.println("[tunnel] listening on ws://127.0.0.1:" + port + "/ws");
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "tunnel-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            BufferedReader headers = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String requestLine = headers.readLine();
            String key = null;
            for (String line = headers.readLine(); line != null && !line.isEmpty(); line = headers.readLine()) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The method and id in the request line are only printed: no agent is looked up and
            // every command is answered from this JVM, whereas the Arthas tunnel server relays the
            // connection to the agent registered under that id.
            System.out.println("[tunnel] connected: " + requestLine);
            // the reader above buffered nothing past the headers: a client sends no frame before the 101
            while (true) {
                int b0 = in.read();
                if (b0 < 0) {
                    return;
                }
                int b1 = in.readUnsignedByte();
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = b0 & 0x0F;
                if (opcode == 8) {
                    send(out, 0x88, payload);
                    return;
                } else if (opcode == 9) {
                    send(out, 0x8A, payload);
                } else if (opcode == 1) {
                    String command = new String(payload, StandardCharsets.UTF_8);
                    System.out.println("[tunnel] command: " + command);
                    send(out, 0x81, answer(command.trim()).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            System.out.println("[tunnel] connection ended: " + e);
        }
    }

    private static String answer(String command) {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "version":
                // Gives the Java version, whereas the Arthas version command prints the Arthas
                // version.
                return System.getProperty("java.version");
            case "jvm":
                return ManagementFactory.getRuntimeMXBean().getVmName() + " " + ManagementFactory.getRuntimeMXBean().getVmVersion()
                        + ", pid " + ManagementFactory.getRuntimeMXBean().getName();
            case "thread":
                // Gives only the thread count, whereas the Arthas thread command lists the threads
                // with their state and CPU use.
                return "threads: " + ManagementFactory.getThreadMXBean().getThreadCount();
            case "sysprop":
                return words.length > 1 ? words[1] + "=" + System.getProperty(words[1]) : System.getProperties().toString();
            default:
                return "command not found: " + words[0];
        }
    }

    private static synchronized void send(OutputStream out, int first, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) ((long) payload.length >>> (8 * i)));
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }
}
