package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * Reads the ansible inventory (config/ansible/connection_hosts).
 */
public class AnsibleUtil {

    private static final Logger log = Logger.getLogger(AnsibleUtil.class);

    /**
     * The inventory line of the host ip (e.g. "127.0.0.1 ansible_connection=local"); "" when the
     * inventory does not name it or can not be read.
     */
    public static String getAnsibleInfoByIp(String ip) {
        if (ip == null || ip.trim().isEmpty()) {
            return "";
        }
        File hosts = new File(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        try {
            for (String line : Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) {
                    continue;
                }
                if (trimmed.split("\\s+")[0].equals(ip.trim())) {
                    return trimmed;
                }
            }
        } catch (Exception e) {
            log.warn("can not read the ansible inventory {}: {}", hosts, e.toString());
        }
        return "";
    }
}
