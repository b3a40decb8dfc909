package weaver.monitor.rule.common.warn.ai.group;

/**
 * CPU warning: the ten processes using most CPU.
 */
public class SystemCpuDataCollector extends BaseCollector {

    public void saveProcessCpuTop10(String ip) {
        collect(ip, "process_cpu_top10", "ps aux --sort=-%cpu | head -11");
    }
}
