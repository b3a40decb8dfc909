package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.command.Command;

/**
 * Data an agent sends; every one counts as a heartbeat of the agent at ip.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataPacket extends Packet {

    /** ip of the sending agent */
    private String ip;

    /** name of the BasePacketHandler bean that handles data; empty for a bare heartbeat */
    private String handlerName;

    private Object data;

    @Override
    public Byte getCommand() {
        return Command.DATA;
    }
}
