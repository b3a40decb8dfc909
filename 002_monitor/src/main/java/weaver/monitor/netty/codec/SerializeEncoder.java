/*
 * Sharable outbound encoder for Packet objects; the shared Codec instance writes each packet's
 * bytes into the buffer Netty supplies.
 */
package weaver.monitor.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import weaver.monitor.netty.protocol.packet.Packet;

@ChannelHandler.Sharable
public class SerializeEncoder extends MessageToByteEncoder<Packet> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, Packet o, ByteBuf byteBuf) throws Exception
    {
        Codec.INSTANCE.encode(byteBuf,o);
    }
}
