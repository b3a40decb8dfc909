/*
 * First inbound handler after framing; it splits frames into protocol packets and file content. A
 * frame whose first four bytes equal Codec's magic number is passed on with its reader index
 * intact. Any other frame is appended to the open output stream and released here.
 * FilePacketServerHandler sets the stream, total length and path beforehand, and the stream closes
 * once the file on disk reaches that length. Each channel has its own instance, so this state is
 * per connection.
 */
package weaver.monitor.netty.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.config.NettyTcpServer;
import weaver.monitor.netty.protocol.packet.Packet;

public class FileReceiveServerHandler extends ChannelHandlerAdapter {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);
    @Autowired
    private NettyTcpServer nettyTcpServer;

    //记录输出流（每个通道一个handler，各自一份）
    FileOutputStream outputStream;
    //目标文件总长度
    long fileLength;
    //记录读取长度
    long readLength;
    /**
     * The destination file path; sendComplete compares the length of the file on disk with
     * fileLength.
     */
    String destWritePath;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            ByteBuf byteBuf = (ByteBuf) msg;
            // the mark that resetReaderIndex returns to (a pooled frame buffer may keep an old one)
            byteBuf.markReaderIndex();
            // A frame under four bytes gets type 0 and so counts as file content.
            int type = byteBuf.readableBytes() >= 4 ? byteBuf.getInt(0) : 0;
            byte[] bytes = new byte[byteBuf.readableBytes()];
            byteBuf.getBytes(byteBuf.readerIndex(), bytes);

            if (Codec.MAGIC_NUMBER != type) {
                //非协议数据包，作为文件内容写入
                readLength += byteBuf.readableBytes();
                try {
                    writeToFile(byteBuf);
                    sendComplete(readLength);
                } finally {
                    // This handler is the last consumer of a file frame, so it releases the frame
                    // even when the write fails.
                    byteBuf.release();
                }
            } else {
                byteBuf.resetReaderIndex();
                super.channelRead(ctx, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    public void channelRead_bak(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof Packet) {
            super.channelRead(ctx, msg);
        } else {
            ByteBuf byteBuf = (ByteBuf) msg;
            readLength += byteBuf.readableBytes();
            writeToFile(byteBuf);
            sendComplete(readLength);
        }
    }

    private void writeToFile(ByteBuf byteBuf) {
        byte[] bytes = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(bytes);
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void sendComplete(long readBytesLength) throws IOException {
        // Example: fileLength is 1000; after frames of 600 and 400 bytes the file holds 1000
        // bytes, so the stream closes and readLength resets to 0.
        if (new File(destWritePath).length() >= fileLength) {
            logger.info("服务端已将文件成功写入！");
            readLength = 0;
            outputStream.close();
        }
    }
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        cause.printStackTrace();
        ctx.close();
        logger.error("Unexpected error occur at FileReceiveClientHandler , cause: ", cause);
    }
}
