package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.command.Command;

/**
 * Sent by an agent when it connects, to register itself (monitoragent) with this channel.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JoinClusterRequestPacket extends Packet {

    private String ip;

    /** "ip:port", the agent's id; in a container deployment the machine name */
    private String monitorId;

    private boolean containerDeploy;

    @Override
    public Byte getCommand() {
        return Command.JOIN_CLUSTER;
    }
}
