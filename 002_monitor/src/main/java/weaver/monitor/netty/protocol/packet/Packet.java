package weaver.monitor.netty.protocol.packet;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A protocol packet: magic number, command byte, then the packet itself as JSON.
 */
@Data
public abstract class Packet {

    /**
     * The serialized callback (see ObjConverUtil) that the other side hands back with its answer.
     */
    private byte[] callBackByte;

    @JSONField(serialize = false)
    public abstract Byte getCommand();
}
