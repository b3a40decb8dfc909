package weaver.monitor.rule.common.ui;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * The class of the jar the jar analyzer reads (ResourceCenterAndDashboardTest): it uses fastjson and
 * commons-lang3.
 */
public class JarUser {
    public String use(Object o) {
        return StringUtils.isBlank(JSON.toJSONString(o)) ? "" : "x";
    }
}
