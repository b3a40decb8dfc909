/*
 * Turns one frame into a Packet. It reads a four-byte marker and drops the frame unless the marker
 * equals TYPE. It then reads a one-byte command, looks up the packet class registered for it in
 * Codec's map, and parses the remaining bytes as UTF-8 JSON into that class.
 */
package weaver.monitor.netty.bak.codec;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import weaver.monitor.netty.protocol.packet.Packet;

/**
 *
 * @Description :  添加Json
 */
public class JsonDecoder extends MessageToMessageDecoder<ByteBuf> {
    int TYPE = 0x12345678;


    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> out) throws Exception {
        int typewenhao = byteBuf.readInt();
        int i = typewenhao == TYPE ? 2:3;
        // A frame with a different marker adds nothing to the output, so nothing reaches the next
        // handler.
        if(typewenhao != TYPE){
            return;
        }

        //解码指令
        Byte command = byteBuf.readByte();

        Class clazz = Codec.INSTANCE.packetTypeMap.get(command);
        if(clazz==null){
            throw new NullPointerException("解析失败，没有该类型的数据包");
        }
        int len = byteBuf.readableBytes();
        byte[] bytes = new byte[len];
        byteBuf.readBytes(bytes);

        String jsonString = new String(bytes,CharsetUtil.UTF_8);


        Packet  packet = (Packet) JSON.parseObject(jsonString,clazz);
        out.add(packet);

    }
}
