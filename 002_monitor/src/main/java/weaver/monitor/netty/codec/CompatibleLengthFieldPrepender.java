/*
 * Length-prefixing encoder that frames only outgoing buffers whose first four bytes equal Codec's
 * magic number. Any other buffer, such as raw file bytes, passes through without a prefix. Peeking
 * with getInt(0) leaves the reader index where it is, so the superclass still sees the whole
 * message.
 */
package weaver.monitor.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

/**
 * @Description : 文件传输前会与原先的协议编码解码器兼容
 */
public class CompatibleLengthFieldPrepender extends LengthFieldPrepender {
    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);


    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
            //直接判断前四个字节
            int typeRecive = msg.readableBytes() >= 4 ? msg.getInt(0) : 0;
            // A buffer shorter than four bytes is treated as type 0 and goes out raw.
            if(  Codec.MAGIC_NUMBER == typeRecive)
            {
                super.encode(ctx,msg,out);
            }
            else
            {
                // The retain balances the release that the encoder base class applies to the input
                // after encode returns, so the forwarded buffer stays usable downstream.
                out.add(msg.retain());
            }
    }


    public CompatibleLengthFieldPrepender(int lengthFieldLength) {
        super(lengthFieldLength);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, boolean lengthIncludesLengthFieldLength) {
        super(lengthFieldLength, lengthIncludesLengthFieldLength);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, int lengthAdjustment) {
        super(lengthFieldLength, lengthAdjustment);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, int lengthAdjustment, boolean lengthIncludesLengthFieldLength) {
        super(lengthFieldLength, lengthAdjustment, lengthIncludesLengthFieldLength);
    }

}
