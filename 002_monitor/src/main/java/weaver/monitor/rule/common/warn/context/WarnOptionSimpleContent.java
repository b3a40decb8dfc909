package weaver.monitor.rule.common.warn.context;

import org.apache.commons.lang3.StringUtils;

/**
 * 告警名称的简称：去掉开头的【分类】标记
 */
public class WarnOptionSimpleContent {

    public static String simpleName(Object warnName) {
        String name = warnName == null ? "" : String.valueOf(warnName).trim();
        if (name.startsWith("【") && name.indexOf('】') > 0) {
            name = name.substring(name.indexOf('】') + 1).trim();
        }
        return StringUtils.defaultIfBlank(name, warnName == null ? "" : String.valueOf(warnName));
    }
}
