package weaver.monitor.rule.common.warn.ai.group;

/**
 * Memory warning: the ten processes using most memory and the end of the system log.
 */
public class SystemMemDataCollector extends BaseCollector {

    public void saveProcessMemTop10(String ip) {
        collect(ip, "process_mem_top10", "ps aux --sort=-%mem | head -11");
    }

    public void saveLinuxMessageLogInfo(String ip) {
        collect(ip, "linux_message_log", "tail -n 200 /var/log/messages 2>/dev/null || tail -n 200 /var/log/syslog 2>/dev/null");
    }
}
