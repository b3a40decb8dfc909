package weaver.monitor.rule.common.warn.ai.group;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Disk space warning: the largest files under the path the warning names (else /).
 */
public class SystemDiskspaceDataCollector extends BaseCollector {

    private static final Pattern PATH = Pattern.compile("(/[\\w.\\-/]*)");

    public void saveLargeFiles(String warnContent, String ip) {
        Matcher matcher = PATH.matcher(warnContent == null ? "" : warnContent);
        String path = matcher.find() ? matcher.group(1) : "/";
        collect(ip, "large_files", "find '" + path + "' -xdev -type f -size +100M -exec ls -lh {} + 2>/dev/null | sort -k5 -rh | head -20");
    }
}
