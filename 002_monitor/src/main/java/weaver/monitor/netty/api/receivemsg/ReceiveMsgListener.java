package weaver.monitor.netty.api.receivemsg;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Hands a DataPacket to the BasePacketHandler bean named by its handlerName.
 */
public class ReceiveMsgListener {

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    private static final ReceiveMsgListener INSTANCE = new ReceiveMsgListener();

    public static ReceiveMsgListener getInstance() {
        return INSTANCE;
    }

    /**
     * @return the handler's result; null for a packet without handlerName (a heartbeat) or with an
     * unknown one
     */
    public Object handler(DataPacket dataPacket) {
        String handlerName = dataPacket.getHandlerName();
        if (StringUtil.isEmpty(handlerName)) {
            return null;
        }
        BasePacketHandler handler = SpringContextUtil.getApplicationContext().getBeansOfType(BasePacketHandler.class).get(handlerName);
        if (handler == null) {
            logger.warn("no packet handler named {} for data from {}", handlerName, dataPacket.getIp());
            return null;
        }
        return handler.run(dataPacket);
    }
}
