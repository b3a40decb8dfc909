/*
 * Hands out thread pools by name from one shared static registry, creating a pool on first request
 * and returning the same one until it has been shut down. Each getter is static synchronized on
 * the class, so the check-then-create step is serialized across all five getters. Every pool type
 * shares the same map, so a name first used for a cached pool keeps returning that cached pool
 * even when a fixed pool is asked for later. Threads are named "<executorName>-pool-N" through
 * commons-lang BasicThreadFactory.
 */
package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * 线程池的简单管理工具
 */
public class ExecutorFactory {

    /**
     * Keyed by executor name; an entry is only replaced, never removed, and replacement happens
     * only when the stored pool reports isShutdown.
     */
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();  // 根据命名管理线程池

    /**
     * 获取只有一个线程的线程池(线程队列无限大，被拒绝的任务直接丢弃)
     * @param executorName 线程池名
     * @return 线程池
     */
    public static synchronized ExecutorService getSingleDiscardPolicyThreadExecutor(String executorName){
        // isShutdown is already true after shutdown() even while queued tasks are still running,
        // so such a pool is replaced by a fresh one under the same name.
        if (EXECUTORS.containsKey(executorName) && !EXECUTORS.get(executorName).isShutdown()){
            return EXECUTORS.get(executorName);
        }else {
            // One core and one max thread over an unbounded queue means the queue never fills, so
            // DiscardPolicy only comes into play once the pool is shut down: later submissions are
            // dropped silently instead of raising RejectedExecutionException.
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build(),
                    new ThreadPoolExecutor.DiscardPolicy());

            EXECUTORS.put(executorName, threadPoolExecutor);
            return threadPoolExecutor;
        }
    }

    /**
     * 获取一个只有一个线程的线程池(线程队列无限大)
     * @param executorName 线程池名
     * @return 线程池
     */
    public static synchronized ExecutorService getSingleThreadExecutor(String executorName) {
        if (EXECUTORS.containsKey(executorName) && !EXECUTORS.get(executorName).isShutdown()){
            return EXECUTORS.get(executorName);
        }else {
            // Default rejection policy, so submitting after shutdown throws
            // RejectedExecutionException, unlike the discard variant above.
            ExecutorService simpleExecutor = Executors.newSingleThreadExecutor(
                    new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build());

            EXECUTORS.put(executorName, simpleExecutor);
            return simpleExecutor;
        }
    }

    /**
     * 获取可变线程池
     * @param executorName 线程池名
     * @return 线程池
     */
    public static synchronized ExecutorService getCachedThreadPool(String executorName) {
        if (EXECUTORS.containsKey(executorName) && !EXECUTORS.get(executorName).isShutdown()) {
            return EXECUTORS.get(executorName);
        }else {
            // Creates threads on demand with no upper limit and reclaims idle ones after sixty
            // seconds.
            ExecutorService cachedThreadPool = Executors.newCachedThreadPool(
                    new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build());

            EXECUTORS.put(executorName, cachedThreadPool);
            return cachedThreadPool;
        }
    }

    /**
     * 获取固定大小线程池(线程队列无限大，被拒绝的任务直接丢弃)
     * @param executorName 线程池名
     * @param threadPoolSize 线程池尺寸（0时采用默认10）
     * @return 线程池
     */
    public static synchronized ExecutorService getFixedDiscardPolicyThreadPool(String executorName, int threadPoolSize) {
        if (EXECUTORS.containsKey(executorName) && !EXECUTORS.get(executorName).isShutdown()){
            return EXECUTORS.get(executorName);
        }else {
            // Only 0 is mapped to the default, e.g. 0 gives 10 threads; a negative size reaches
            // the ThreadPoolExecutor constructor, which throws IllegalArgumentException.
            threadPoolSize = threadPoolSize == 0 ? 10 : threadPoolSize;

            ThreadPoolExecutor executorService = new ThreadPoolExecutor(
                    threadPoolSize,
                    threadPoolSize,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build(),
                    new ThreadPoolExecutor.DiscardPolicy());

            EXECUTORS.put(executorName, executorService);
            return executorService;
        }
    }

    /**
     * 获取固定线程池(无队列限制)
     * @param executorName 线程池名
     * @param threadPoolSize 线程池尺寸（0时采用默认10）
     * @return 线程池
     */
    public static synchronized ExecutorService getFixedThreadPool(String executorName, int threadPoolSize) {
        if (EXECUTORS.containsKey(executorName) && !EXECUTORS.get(executorName).isShutdown()) {
            return EXECUTORS.get(executorName);
        }else {
            // Same default as the discard variant: 0 becomes 10, any other value is used as given.
            threadPoolSize = threadPoolSize == 0 ? 10 : threadPoolSize;

            // Fixed thread count over an unbounded queue; surplus tasks wait rather than being
            // rejected.
            ExecutorService executorService = Executors.newFixedThreadPool(
                    threadPoolSize,
                    new BasicThreadFactory.Builder().namingPattern(executorName + "-pool-%d").build());

            EXECUTORS.put(executorName, executorService);
            return executorService;
        }
    }

}
