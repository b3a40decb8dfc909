/*
 * Netty inbound decoder that hands each accumulated byte buffer to the shared Codec instance,
 * which appends any decoded messages to the output list.
 */
package weaver.monitor.netty.bak.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class DecodeHandler extends ByteToMessageDecoder {


    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) throws Exception {
            Codec.INSTANCE.decode(ctx,in,list);

    }
}
