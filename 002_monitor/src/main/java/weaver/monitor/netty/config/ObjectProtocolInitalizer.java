/*
 * Builds the pipeline of each accepted socket channel. Inbound data is framed first.
 * FileReceiveServerHandler then diverts raw file bytes to disk, FileSendServerHandler decodes
 * protocol frames into packets, and each remaining handler takes the packet type it accepts.
 * Outbound packets are serialized by SerializeEncoder and given a length prefix by the plain
 * LengthFieldPrepender.
 */
package weaver.monitor.netty.config;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.springframework.stereotype.Component;

import weaver.monitor.netty.codec.DeserializeDecoder;
import weaver.monitor.netty.codec.SerializeEncoder;
import weaver.monitor.netty.server.handler.CallBackToServerHandler;
import weaver.monitor.netty.server.handler.DataReciveServerHanlder;
import weaver.monitor.netty.server.handler.FilePacketServerHandler;
import weaver.monitor.netty.server.handler.FileReceiveServerHandler;
import weaver.monitor.netty.server.handler.FileSendServerHandler;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;

@Component
public class ObjectProtocolInitalizer extends ChannelInitializer<SocketChannel> {

    /**
     * One 128-thread executor group shared by all channels. DataReciveServerHanlder runs on it, so
     * its work stays off the I/O threads.
     */
    static final EventExecutorGroup group = new DefaultEventExecutorGroup(128);

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        //    编码器
        //1 黏包和半包
        ch.pipeline().addLast(new ChannelHandler[]{new ProtobufVarint32FrameDecoder()});
        // Reads a four-byte length at offset 0 and strips those four bytes, so later handlers see
        // only the body; the largest accepted frame is Integer.MAX_VALUE bytes.
        ch.pipeline().addLast(new ChannelHandler[]{new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE,0,4,0,4)});
        // Outbound counterpart: prepends the four-byte body length to each ByteBuf that is
        // written.
        ch.pipeline().addLast(new ChannelHandler[]{new LengthFieldPrepender(4)});
        //文件内容（非协议数据包）写入文件；文件确认包（ACK）发送文件，其它数据包解码后交给下一个handler
        ch.pipeline().addLast(new ChannelHandler[]{new FileReceiveServerHandler()});
        ch.pipeline().addLast(new ChannelHandler[]{new FileSendServerHandler()});

        //自定义解码器
        ch.pipeline().addLast(new ChannelHandler[]{new DeserializeDecoder()});

        //自定义编码器
        ch.pipeline().addLast(new ChannelHandler[]{new SerializeEncoder()});


        // The handlers from here on sit after SerializeEncoder, so packets they write with
        // ctx.writeAndFlush pass through it on the way out.
        ch.pipeline().addLast(new ChannelHandler[]{new FilePacketServerHandler()});
        //2 处理请求的类型，其它的把它发送到下一个handler 处理
        ch.pipeline().addLast(new ChannelHandler[]{new JoinClusterRequestHandler()});
        //单独处理业务逻辑，这个是自定义的线程池
        ch.pipeline().addLast(group,new ChannelHandler[]{new DataReciveServerHanlder()});
        ch.pipeline().addLast(new ChannelHandler[]{new CallBackToServerHandler()});

    }
}
