package weaver.monitor.netty;

import java.io.Serializable;

import lombok.Data;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;

/**
 * A callback sent along with a packet in serialized form (Packet.callBackByte); when the answer comes
 * back it is deserialized and run with the result. Subclasses override run.
 */
@Data
public class NettyCallBackBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(LoggerType.NETTY_LOGGER);

    /** parameters the sender gives the callback */
    private Object callBackParam;

    public void run(Object result) {
        logger.info("netty callback {} result: {}", getClass().getName(), result);
    }
}
