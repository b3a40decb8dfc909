package weaver.monitor.netty.protocol.packet;

import lombok.Data;
import lombok.EqualsAndHashCode;

import weaver.monitor.netty.protocol.command.Command;

/**
 * The answer to a packet that carried a callback: the result and the callback bytes sent with it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CallBackPacket extends Packet {

    private Object result;

    @Override
    public Byte getCommand() {
        return Command.CALL_BACK;
    }
}
