/*
 * Holds process-wide metric state and cannot be instantiated: a concurrent map of message sizes
 * keyed by channel string, and an atomic connection counter.
 */
package weaver.monitor.netty.constant;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 需要监控的指标相关
 */
public class MetricMonitorConstant {

    private MetricMonitorConstant(){}

    /**
     * 记录每一个channel发送消息的大小的大小
     */
    public static ConcurrentHashMap<String,Integer> channelMsgBytesMap = new ConcurrentHashMap<>();

    /**
     * 连接数量
     */
    public static AtomicLong totalChannel = new AtomicLong();
}
