/*
 * Reports whether the current JVM has a live thread whose name equals threadName exactly, checking
 * every thread id from the platform ThreadMXBean and returning on the first match.
 */
package weaver.monitor.util;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class JMXUtils {

    private JMXUtils() {

    }

    public static boolean isThreadRunningInProcess(Integer processId, String threadName) {
        ThreadMXBean threadMXBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        // As a side effect, contention monitoring and CPU time measurement are switched on for the
        // whole JVM, but only when both are supported.
        if (threadMXBean.isThreadContentionMonitoringSupported()
                && threadMXBean.isThreadCpuTimeSupported()) {
            threadMXBean.setThreadContentionMonitoringEnabled(true);
            threadMXBean.setThreadCpuTimeEnabled(true);
        }

        long[] threadIds = threadMXBean.getAllThreadIds();
        for (long threadId : threadIds) {
            ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId);
            if (threadInfo != null) {
                if (threadInfo.getThreadId() == threadId) {
                    String name = threadInfo.getThreadName();
                    if (name.equals(threadName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
