package weaver.monitor.rule.common.cluster;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared parts of the resource center's services: the pool that pushes their results to the
 * pages over the websocket, so a request answers before the pushes are delivered.
 */
public class ResourceCenterServiceBase {

    private static final AtomicInteger threads = new AtomicInteger();

    public static final ExecutorService resourceCenterSocketThreadPool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "resource-center-socket-" + threads.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
}
