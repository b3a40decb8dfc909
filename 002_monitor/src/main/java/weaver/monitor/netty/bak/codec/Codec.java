/*
 * Older decoding entry point kept beside the current codec: its type map copies the current
 * codec's map at class load, and decode ignores the context and hands the frame to the current
 * codec.
 */
package weaver.monitor.netty.bak.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The earlier codec; the packet layout is the same as weaver.monitor.netty.codec.Codec.
 */
public class Codec {

    public static final Codec INSTANCE = new Codec();

    public final Map<Byte, Class> packetTypeMap = new HashMap<>(weaver.monitor.netty.codec.Codec.INSTANCE.packetTypeMap);

    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(weaver.monitor.netty.codec.Codec.INSTANCE.decode(in));
    }
}
