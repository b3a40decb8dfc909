/*
 * Contract for business logic that takes a DataPacket and returns any object; implementors share
 * the interface's logger constant.
 */
package weaver.monitor.netty.handler;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.protocol.packet.DataPacket;

public interface BasePacketHandler {

    Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    /**
     * 真正的业务逻辑的处理
     */
    public Object run(DataPacket msg);
}
