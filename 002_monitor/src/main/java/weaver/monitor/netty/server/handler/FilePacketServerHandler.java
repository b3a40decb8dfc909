/*
 * Prepares this channel to receive a file when a FilePacket arrives. It gives the channel's
 * FileReceiveServerHandler the file length, a destination in the packet's folder (or tmp under the
 * web app root) and a fresh output stream. It then replies with the same packet, its ACK raised by
 * one. The raw bytes that follow are written by FileReceiveServerHandler.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.FileOutputStream;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.util.UtilFile;

@ChannelHandler.Sharable
public class FilePacketServerHandler extends SimpleChannelInboundHandler<FilePacket> {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        cause.printStackTrace();
        ctx.close();
        logger.error("Unexpected error occur at FilePacketServerHandler , cause: ", cause);
    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, FilePacket filePacket) throws Exception {
        try {
            //获取到发送的文件
            File file = filePacket.getFile();
            logger.info("receive file from client: {}", file.getName());

            //获取文件总长度（写入由本通道的FileReceiveServerHandler完成）
            FileReceiveServerHandler receiver = ctx.pipeline().get(FileReceiveServerHandler.class);
            // Requires a FileReceiveServerHandler in this pipeline; without one, receiver is null
            // and this line throws.
            receiver.fileLength = filePacket.getFileLength();

            //可以自定义存放文件的路径
            String RECIVE_TMP_PATH = filePacket.getDestPath();

            //判断是否自定义存放路径，若没有，则采用默认路径作为存放路径
            if (StringUtil.isEmpty(filePacket.getDestPath())) {
                RECIVE_TMP_PATH = String.format("%s/%s", RuntimeUtil.getWebAppRootPath(), "tmp");
            }
            UtilFile.createDirs(RECIVE_TMP_PATH);
            // the file stays in that folder: only the last part of its name counts
            receiver.destWritePath = RECIVE_TMP_PATH + "/" + new File(filePacket.getDestFileName()).getName();
            // A stream left open by an earlier transfer is closed before it is replaced.
            if (receiver.outputStream != null) {
                receiver.outputStream.close();
            }
            receiver.outputStream = new FileOutputStream(new File(receiver.destWritePath));
            //完成写入文件的准备后，向客户端返回一个ACK
            filePacket.setACK(filePacket.getACK() + 1);
            ctx.writeAndFlush(filePacket);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
