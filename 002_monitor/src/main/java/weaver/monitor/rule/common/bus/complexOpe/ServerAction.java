package weaver.monitor.rule.common.bus.complexOpe;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * Operations on a managed server; here only its status as the warnings ask it.
 */
public class ServerAction {

    private static final ServerAction INSTANCE = new ServerAction();

    public static ServerAction getInstance() {
        return INSTANCE;
    }

    /**
     * Sets serverstatus: 1 when the server's port on its machine accepts a connection, else 0.
     */
    public ServerInfo getStatus(ServerInfo serverInfo) {
        boolean up = false;
        if (serverInfo.getMachineInfo() != null && StringUtils.isNumeric(serverInfo.getServerport())) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(serverInfo.getMachineInfo().getIp(),
                        Integer.parseInt(serverInfo.getServerport())), 3000);
                up = true;
            } catch (Exception ignored) {
            }
        }
        serverInfo.setServerstatus(up ? 1 : 0);
        return serverInfo;
    }
}
