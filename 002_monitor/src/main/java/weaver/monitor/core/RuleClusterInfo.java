package weaver.monitor.core;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One loaded rule package (a rule-* directory): its cluster, directory, load time
 * (Const.SIMPLE_DATE_FORMAT), rules and class loader. valid is false when some class of its jars
 * could not be loaded.
 */
@Data
public class RuleClusterInfo {
    private RuleCluster ruleCluster;
    private String dirPath;
    private String createTime;
    private boolean valid;
    private List<RuleInfo> ruleInfos;
    private ClassLoader classLoader;

    /**
     * Identity of the package, from its rule.properties.
     */
    @Data
    @AllArgsConstructor
    public static class RuleCluster {
        private String clusterId;
        private String version;
    }
}
