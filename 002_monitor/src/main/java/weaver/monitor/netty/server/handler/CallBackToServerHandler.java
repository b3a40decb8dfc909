/*
 * Handles CallBackPacket messages by running the carried callback off the I/O thread. On
 * nettyExecutor it deserializes the packet's callback bytes into a NettyCallBackBase and calls run
 * with the packet's result. Any exception is printed and swallowed, so a failing callback neither
 * closes the channel nor reaches later handlers.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.util.ObjConverUtil;
import weaver.monitor.util.SpringContextUtil;

public class CallBackToServerHandler extends SimpleChannelInboundHandler<CallBackPacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);
    /**
     * Looked up from the Spring context when the handler is constructed, one per channel, so the
     * context must be ready before channels open.
     */
    private Executor nettyExecutor = SpringContextUtil.getBean("nettyExecutor", Executor.class);

    @Override
    protected void messageReceived(ChannelHandlerContext channelHandlerContext, CallBackPacket callBackPacket) throws Exception {

            //1 服务端接受到回调后，执行回调方法
            new ArrayList<>();
            CompletableFuture.supplyAsync(() -> {
                try {
                    //服务端接受回调的代码
                    //byte[]反序列化
                    byte[] bytes = callBackPacket.getCallBackByte();
                    NettyCallBackBase callBack =  new NettyCallBackBase();
                    callBack = ObjConverUtil.binary2javaObj(bytes,callBack);


                    callBack.run(callBackPacket.getResult());

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                return null;
            }, nettyExecutor);

    }
}
