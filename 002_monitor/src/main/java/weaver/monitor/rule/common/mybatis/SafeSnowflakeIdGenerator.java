/*
 * Generates 64-bit ids for MyBatis-Plus by packing the milliseconds since twepoch, the worker id
 * and a per-millisecond sequence into one long. nextId calls the synchronized generateId, which
 * reads and updates the static sequence and lastTimestamp counters. Any Throwable on that path is
 * logged and answered by generateFallbackId instead.
 */
package weaver.monitor.rule.common.mybatis;

import com.baomidou.mybatisplus.core.incrementer.IdentifierGenerator;

import java.util.concurrent.atomic.AtomicLong;

import weaver.monitor.log.Logger;

/**
 * 安全的雪花ID生成器
 * 
 * 功能特点：
 * - 支持分布式环境下的唯一ID生成
 * - 线程安全的实现
 * - 优雅的时钟回拨处理
 * - 异常情况下的降级策略
 * 
 * ID组成：
 * - 1位符号位（固定为0）
 * - 41位时间戳（毫秒级，可支持69年）
 * - 10位工作机器ID（支持1024个节点）
 * - 12位序列号（每毫秒支持4096个ID）
 * 
 *
 */
public class SafeSnowflakeIdGenerator implements IdentifierGenerator {

    private static final Logger logger = Logger.getLogger(SafeSnowflakeIdGenerator.class);

    // 时间起始标记点（2020-01-01 00:00:00）
    private final long twepoch = 1577836800000L;

    // 工作机器ID位数
    private final long workerIdBits = 10L;

    // 工作机器ID最大值
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

    // 序列号位数
    private final long sequenceBits = 12L;

    // 序列号掩码
    private final long sequenceMask = -1L ^ (-1L << sequenceBits);

    // 工作机器ID左移位数
    private final long workerIdShift = sequenceBits;

    // 时间戳左移位数
    private final long timestampLeftShift = sequenceBits + workerIdBits;

    // 工作机器ID（0~1023）
    private final long workerId;

    // 序列号（使用AtomicLong保证线程安全）
    private static final AtomicLong sequence = new AtomicLong(0L);

    // 上次生成ID的时间戳（使用AtomicLong保证线程安全）
    private static final AtomicLong lastTimestamp = new AtomicLong(-1L);

    /**
     * 构造函数
     */
    public SafeSnowflakeIdGenerator() {
        // With no argument the worker id is 1, which lands in bits 12 to 21 of every id.
        this(1L);
    }

    /**
     * 构造函数
     * @param workerId 工作机器ID (0~1023)
     */
    public SafeSnowflakeIdGenerator(long workerId) {
        // maxWorkerId works out to 1023, so a value outside 0..1023, such as 1024 or -1, is
        // replaced by 0 rather than rejected.
        if (workerId < 0 || workerId > maxWorkerId) {
            workerId = 0;
        }
        this.workerId = workerId;
    }

    @Override
    public Long nextId(Object entity) {
        try {
            return generateId();
        } catch (Throwable e) {
            logger.warn("Snowflake ID生成异常，使用兜底方案，error: " + e.getMessage());
            return generateFallbackId();
        }
    }

    public String nextUUID(Object entity) {
        // Returns the same numeric id as a decimal string.
        return nextId(entity).toString();
    }

    /**
     * 生成雪花ID（线程安全）
     * @return 雪花ID
     */
    private synchronized long generateId() {
        // Example: with timestamp - twepoch = 1000, workerId 1 and sequence 3, the id is 1000<<22
        // (4194304000) + 1<<12 (4096) + 3 = 4194308099.
        long timestamp = timeGen();

        // 获取上次时间戳
        long lastTs = lastTimestamp.get();

        // 处理时钟回拨
        if (timestamp < lastTs) {
            // 时钟回拨时，使用上次时间戳
            timestamp = lastTs;
        }

        // 同一毫秒内，序列号+1
        if (timestamp == lastTs) {
            // A clock that went backwards was set equal to lastTs above, so it lands here and
            // keeps counting. The mask keeps 12 bits: when the count reaches 4096 the masked value
            // is 0, meaning this millisecond is spent.
            long seq = sequence.incrementAndGet() & sequenceMask;
            // 序列号溢出，等待下一毫秒
            if (seq == 0) {
                // Spins until the clock passes lastTs, then the sequence restarts at 0 for the new
                // millisecond.
                timestamp = waitUntilNextMillis(lastTs);
                sequence.set(0L);
            }
        } else {
            // 不同毫秒，序列号重置为0
            sequence.set(0L);
        }

        // 更新上次时间戳
        lastTimestamp.set(timestamp);

        // 获取当前序列号
        long seq = sequence.get();

        // 组装ID
        return ((timestamp - twepoch) << timestampLeftShift) | 
               (workerId << workerIdShift) | 
               seq;
    }

    /**
     * 获取当前时间戳（毫秒）
     * @return 当前时间戳
     */
    private long timeGen() {
        return System.currentTimeMillis();
    }

    /**
     * 等待到下一毫秒
     * @param lastTimestamp 上次时间戳
     * @return 下一毫秒时间戳
     */
    private long waitUntilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    /**
     * 兜底方案：生成基于时间戳的ID
     * @return 兜底ID
     */
    private long generateFallbackId() {
        // 使用当前时间戳的低12位作为序列号部分
        long timestamp = System.currentTimeMillis();
        // The low 12 bits of the current time stand in for the sequence, so this path touches
        // neither static counter.
        long random = timestamp & sequenceMask;
        return ((timestamp - twepoch) << timestampLeftShift) | 
               (workerId << workerIdShift) | 
               random;
    }
}
