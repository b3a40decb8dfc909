/*
 * Handles a join packet. It resolves the agent's ip and takes this channel's long id as the client
 * id. It then records the agent with MonitorAgentManager: a container deployment by ip and monitor
 * id, any other agent also with the machine id looked up by ip.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.protocol.packet.JoinClusterRequestPacket;
import weaver.monitor.util.IPUtil;

/**
 * Registers a connecting agent in monitoragent, its code being this channel's id. Other packets go on
 * to the next handler.
 */
public class JoinClusterRequestHandler extends SimpleChannelInboundHandler<JoinClusterRequestPacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, JoinClusterRequestPacket packet) throws Exception {
        String ip = packet.getIp();
        if (IPUtil.useIpv6()) {
            ip = IPUtil.formatIpWithUrl(ip);
        }
        // asLongText gives the channel's full unique id, and that id is the key stored for this
        // connection.
        String clientId = ctx.channel().id().asLongText();
        logger.info("agent {} ({}) joins, channel {}", packet.getMonitorId(), ip, clientId);
        if (packet.isContainerDeploy()) {
            MonitorAgentManager.getInstance().registerInContainerEnv(ip, packet.getMonitorId(), clientId);
        } else {
            // Only agents outside a container are tied to a machine record, found by the ip after
            // any IPv6 reformatting.
            String machineId = MachineInfoManager.getInstance().getMachineIdByIp(ip);
            MonitorAgentManager.getInstance().register(ip, packet.getMonitorId(), machineId, clientId);
        }
    }
}
