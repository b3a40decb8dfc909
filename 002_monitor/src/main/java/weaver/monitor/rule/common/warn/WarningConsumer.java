package weaver.monitor.rule.common.warn;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.mapper.WarnAfterOperationMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Base of the warning consumers: the mappers they read and the shared queues. The warning rule puts
 * each warning on the message queue; the push consumer takes it from there and, when a channel is
 * due, hands it on to the after-operation queue. start() runs both consumers, once, on daemon threads.
 */
public abstract class WarningConsumer {

    protected static final Logger logger = Logger.getLogger(WarningConsumer.class);

    protected WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    protected WarnAfterOperationMapper warnAfterOperationMapper = SpringContextUtil.getBean(WarnAfterOperationMapper.class);

    protected ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    private static final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Starts the push and the after-operation consumers; later calls do nothing.
     */
    public static void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        startThread("warning-push", WarningDataPushConsumer.getInstance());
        startThread("warning-after-operation", WarningAfterOperationConsumer.getInstance());
        logger.info("告警消费线程已启动");
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The queues between the warning rule and the consumers; get methods return null when empty.
     */
    public static class WarningSharedResource {
        private static final LinkedBlockingQueue<WarnInfoDTO> msgQueue = new LinkedBlockingQueue<>();
        private static final LinkedBlockingQueue<WarnInfoDTO> opQueue = new LinkedBlockingQueue<>();

        public static void pushMsg(WarnInfoDTO warnInfoDTO) {
            msgQueue.offer(warnInfoDTO);
        }

        public static WarnInfoDTO getMsg() {
            return msgQueue.poll();
        }

        public static void pushOp(WarnInfoDTO warnInfoDTO) {
            opQueue.offer(warnInfoDTO);
        }

        public static WarnInfoDTO getOp() {
            return opQueue.poll();
        }
    }
}
