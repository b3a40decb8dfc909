/*
 * Encodes and decodes the body of one frame. Encode writes the magic number, the command byte and
 * the packet as JSON. Decode reads them back and picks the packet class from the command byte. The
 * single instance serves both directions of the pipeline, and its type map is filled once in the
 * constructor.
 */
package weaver.monitor.netty.codec;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.netty.protocol.command.Command;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.JoinClusterRequestPacket;
import weaver.monitor.netty.protocol.packet.Packet;

/**
 * Packet layout: int magic number 0x12345678, byte command, the packet as UTF-8 JSON up to the end
 * of the frame (the frame length is written by the length field prepender).
 */
public class Codec {

    public static final int MAGIC_NUMBER = 0x12345678;

    public static final Codec INSTANCE = new Codec();

    /**
     * A new packet type needs an entry here, or decoding its frames throws.
     */
    public final Map<Byte, Class<? extends Packet>> packetTypeMap = new HashMap<>();

    private Codec() {
        packetTypeMap.put(Command.DATA, DataPacket.class);
        packetTypeMap.put(Command.CALL_BACK, CallBackPacket.class);
        packetTypeMap.put(Command.FILE, FilePacket.class);
        packetTypeMap.put(Command.JOIN_CLUSTER, JoinClusterRequestPacket.class);
    }

    public void encode(ByteBuf byteBuf, Packet packet) {
        byteBuf.writeInt(MAGIC_NUMBER);
        byteBuf.writeByte(packet.getCommand());
        byteBuf.writeBytes(JSON.toJSONBytes(packet));
    }

    public Packet decode(ByteBuf byteBuf) {
        // The magic number is skipped without a check, because DeserializeDecoder checks it before
        // calling.
        byteBuf.readInt();
        byte command = byteBuf.readByte();
        Class<? extends Packet> clazz = packetTypeMap.get(command);
        if (clazz == null) {
            throw new NullPointerException("解析失败，没有该类型的数据包: " + command);
        }
        // The body runs to the end of the buffer, so the buffer must hold exactly one frame.
        byte[] bytes = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(bytes);
        return JSON.parseObject(bytes, clazz);
    }
}
