/*
 * Second inbound handler; it decodes protocol frames and starts outbound file transfers. A frame
 * starting with Codec's magic number is decoded into a Packet and the frame is released. A
 * FilePacket with a nonzero ACK triggers sending its file, and every other packet continues down
 * the pipeline. A frame without the magic number is released and dropped with a warning. The file
 * is written as a DefaultFileRegion, and the task's outcome is recorded in FILE_SEND_STATUS_MAP;
 * on success the packet's deserialized callback also runs.
 */
package weaver.monitor.netty.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultFileRegion;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.util.ObjConverUtil;

public class FileSendServerHandler extends ChannelHandlerAdapter {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            ByteBuf byteBuf = (ByteBuf) msg;
            // Frames arriving here have passed FileReceiveServerHandler's magic check, so four
            // bytes are present; getInt(0) does not move the reader index.
            int type = byteBuf.getInt(0);

            if(type==Codec.MAGIC_NUMBER){
                Packet packet;
                try {
                    packet = (Packet) Codec.INSTANCE.decode(byteBuf);
                } finally {
                    // the frame is decoded: the packet goes on in its place
                    byteBuf.release();
                }
                if(packet instanceof FilePacket){
                    FilePacket filePacket = (FilePacket) packet;
                    //收到ACK后开始传输文件
                    if (filePacket.getACK() != 0) {
                        writeAndFlushFileRegion(ctx, filePacket);
                    } else {
                        super.channelRead(ctx, packet);
                    }
                }else {
                    super.channelRead(ctx, packet);
                }

            }else {
                byteBuf.release();
                logger.warn("无法识别此类数据包!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    public void channelRead_bak(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof Packet) {
            if (msg instanceof FilePacket) {
                FilePacket filePacket = (FilePacket) msg;
                //收到ACK后开始传输文件
                if (filePacket.getACK() != 0) {
                    writeAndFlushFileRegion(ctx, filePacket);
                } else {
                    super.channelRead(ctx, msg);
                }
            } else {
                super.channelRead(ctx, msg);
            }
        } else {
            super.channelRead(ctx, msg);
        }
    }

    private void writeAndFlushFileRegion(ChannelHandlerContext ctx, FilePacket filePacket) {
        // A channel over its write high-water mark skips the send entirely, and nothing retries
        // it.
        if (!ctx.channel().isWritable()) {
            return;
        }

        try {
            // Sleeps one second on the calling thread, which is this channel's event loop, before
            // the transfer starts.
            Thread.sleep(1000);
            File file = filePacket.getFile();
            // 使用FileRegion传输文件
            DefaultFileRegion fileRegion = new DefaultFileRegion(file, 0, file.length());
            // Written from this context, the region passes only the handlers before this one;
            // LengthFieldPrepender accepts only ByteBuf, so the file goes out without a length
            // prefix.
            ctx.writeAndFlush(fileRegion).addListener(future -> {
                String taskId = filePacket.getTaskId();
                //status is only "cancelled", "done", or "success".
                if (future.isCancelled()) {
                    FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.CANCLLED);
                } else if (future.isDone()) {
                    FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.DONE);
                }
                if (future.isSuccess()) {
                    FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.SUCCESS);
                    logger.info("服务端文件已发送完毕！");
                    // Without callback bytes the transfer ends after the status update.
                    if (filePacket.getCallBackByte() == null) {
                        return;
                    }
                    NettyCallBackBase callBack = new NettyCallBackBase();
                    callBack = ObjConverUtil.binary2javaObj(filePacket.getCallBackByte(), callBack);
                    String clientId = ctx.channel().id().asLongText();

                    // 通知应用，传输文件回调
                    String destAppName = "";
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("file", file);
                    paramMap.put("destAppName", destAppName);
                    paramMap.put("callBackParam", callBack.getCallBackParam());

                    // The callback receives the sent file, an empty destination app name and its
                    // own callBackParam.
                    callBack.run(paramMap);
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
        }
    }

    /**
     * Prints and logs any pipeline error that reaches this handler and closes the connection.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
        logger.error("Unexpected error occur at FileSendServerHandler , cause: ", cause);
    }

}
