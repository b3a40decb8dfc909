/*
 * Processes DataPacket messages from known agents on nettyExecutor instead of the I/O thread. It
 * normalizes the sender IP when IPv6 is in use, ignores packets from IPs with no registered agent,
 * refreshes that agent's status and hands the packet to ReceiveMsgListener. Only when the packet
 * carries callback bytes does it write back a CallBackPacket holding the result together with
 * those same bytes.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class DataReciveServerHanlder extends SimpleChannelInboundHandler<DataPacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);
    private Executor nettyExecutor = SpringContextUtil.getBean("nettyExecutor", Executor.class);


    /**
     * Any pipeline error that reaches this handler closes the connection after it is logged.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        cause.printStackTrace();
        ctx.close();
        logger.error("Unexpected error occur at DataReciveServerHanlder , cause: ", cause);
    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, DataPacket dataPacket) throws Exception {

        // The returned future is not kept, so an exception rethrown inside messageReceivedDoing
        // stays in that future and never reaches exceptionCaught.
        CompletableFuture.supplyAsync(() -> {
            messageReceivedDoing(ctx, dataPacket);
            return null;
        }, nettyExecutor);
    }

    private void messageReceivedDoing(ChannelHandlerContext ctx, DataPacket dataPacket) {
            try {
                InetSocketAddress ipSocket = (InetSocketAddress) ctx.channel().remoteAddress();

                // The agent is identified by the IP carried inside the packet, not by the socket's
                // remote address read above.
                String clientIp = dataPacket.getIp();

                if (IPUtil.useIpv6()) {
                    //格式化ip
                    clientIp = IPUtil.formatIpWithUrl(clientIp);
                }

                //非当前汇流系统的agent发送的报文
                if (MonitorAgentManager.getInstance().getAgentByIp(clientIp).isEmpty()) {
                    return;
                }


                //更新 agent lastUpdateTime
                MonitorAgentManager.getInstance().updateStatus(clientIp);

                Object result = ReceiveMsgListener.getInstance().handler(dataPacket);

                //逻辑控制点，需要进行回调响应，则存在返回值数据，否则不做任何响应。
                if (dataPacket.getCallBackByte() == null) {
                    return;
                }
                CallBackPacket callBackPacket = new CallBackPacket();
                callBackPacket.setResult(result);
                callBackPacket.setCallBackByte(dataPacket.getCallBackByte());
                //将返回的信息加入到长连接中
                ctx.writeAndFlush(callBackPacket);

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

    }
}
