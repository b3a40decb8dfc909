/*
 * Checks the magic number of each frame and hands matching frames to the shared codec. A frame
 * with any other leading int is logged and dropped.
 */
package weaver.monitor.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

/**
 * Turns a frame written by SerializeEncoder (magic number, command, JSON) back into its packet.
 */
public class DeserializeDecoder extends MessageToMessageDecoder<ByteBuf> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // getInt peeks without moving the reader index, so Codec.decode can still read the magic
        // number itself.
        if (msg.getInt(msg.readerIndex()) != Codec.MAGIC_NUMBER) {
            logger.warn("无法识别此类数据包!");
            return;
        }
        out.add(Codec.INSTANCE.decode(msg));
    }
}
