package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LinuxOP {

    /** how many ports after the first one are tried */
    private static final int TRIES = 100;

    /**
     * The first port from port on that nothing on the machine ip listens on (a connection to it is
     * refused); 0 when the next hundred are all taken.
     */
    public static int getAvailablePort(String ip, int port) {
        for (int p = port; p < port + TRIES && p <= 65535; p++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, p), 1000);
            } catch (IOException e) {
                return p;
            }
        }
        return 0;
    }
}
