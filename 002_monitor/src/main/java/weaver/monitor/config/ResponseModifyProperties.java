/*
 * Loads global-show-map.properties from the monitor app conf directory into a static key/value
 * cache, then builds from that cache the list of enabled, numbered replacement rules. init and
 * reload fill this static state. isEnabled and getUrlPatterns read the rules, so they give false
 * and an empty list until one of those has run.
 */
package weaver.monitor.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * 配置属性加载器
 * <p>
 * 功能：
 * 1. 从 global-show-map.properties 读取配置
 * 2. 加载配置规则
 * 3. 提供配置给其他组件使用
 * <p>
 * 配置示例：
 * <pre>
 * # 开关
 * show.map.enabled=1
 * <p>
 * # 规则1：origin → targer
 * rule.1.enabled=true
 * rule.1.url.patterns=/default/workflow/workflowEdit.jsp,/default/workflow/docEdit.jsp
 * rule.1.search.text=origin
 * rule.1.search.type=string
 * rule.1.replace.text=targer
 * rule.1.replace.all=true
 * rule.1.case.sensitive=true
 * </pre>
 */
public class ResponseModifyProperties {

    private static final Logger logger = Logger.getLogger(ResponseModifyProperties.class);
    /**
     * 配置属性缓存
     */
    private static final Map<String, String> properties = new ConcurrentHashMap<>();
    /**
     * 规则列表
     */
    private static List<RuleConfig> rules = new ArrayList<>();

    /**
     * 初始化配置
     * 应在应用启动时调用
     */
    public static void init() {
        // Properties must load before rules, since loadRules reads only the cache.
        loadProperties();
        loadRules();
    }

    /**
     * 加载所有配置（包括开关）
     */
    private static void loadProperties() {
        // 加载全局映射属性
        try {
            // A missing or empty file leaves the cache as it was. Loaded keys overwrite existing
            // ones, and keys no longer in the file stay until reload clears the cache. Any
            // exception is logged with its message only.
            File file = new File(RuntimeUtil.getMonitorAppConf(), "global-show-map.properties");
            if (file.exists()) {
                Properties props = PropUtil.getProperties(file);
                if (!props.isEmpty()) {
                    props.forEach((k, v) -> {
                        String s = properties.put(k.toString(), v.toString());
                    });
                    // The count covers every key in the file, including the switch and each rule
                    // field, so it is not a number of rules.
                    logger.info("加载响应修改配置，共 " + props.size() + " 条规则");
                }
            }
        } catch (Exception e) {
            logger.error("加载响应修改配置出错：" + e.getMessage());
        }
    }

    /**
     * 检查是否启用了全局自定义Show Mapping
     *
     * @return true 如果启用和配置了URL模式
     */
    public static boolean isEnabled() {
        // Needs both the switch equal to 1 (ignoring case, default 0) and at least one pattern
        // from enabled rules. For example, show.map.enabled=1 with every rule disabled gives
        // false.
        return "1".equalsIgnoreCase(getProperty("show.map.enabled", "0")) && getUrlPatterns().size() > 0;
    }

    /**
     * 加载所有规则配置
     */
    public static void loadRules() {
        // Rule numbers are read consecutively from 1, and the first number without an enabled key
        // ends the loop. With rule.1 and rule.3 defined but no rule.2.enabled, only rule 1 is
        // looked at.
        int ruleNumber = 1;

        // 从配置中动态加载规则（rule.1, rule.2, ...）
        // 循环遍历，直到配置中找不到下一个规则
        while (true) {
            String enabled = getProperty("rule." + ruleNumber + ".enabled");

            // 如果当前编号的规则不存在，说明没有更多规则了
            if (enabled == null) {
                break;
            }

            // 仅加载启用的规则
            if ("true".equalsIgnoreCase(enabled)) {
                RuleConfig rule = new RuleConfig();
                rule.setId("rule-" + ruleNumber);
                rule.setEnabled(true);

                // 加载URL模式
                String patterns = getProperty("rule." + ruleNumber + ".url.patterns");
                if (patterns != null) {
                    // Patterns are split on commas and kept as written, so spaces around commas
                    // stay in the entries. Without the key, the rule keeps its empty pattern list.
                    rule.setUrlPatterns(Arrays.asList(patterns.split(",")));
                }

                // 加载搜索文本
                rule.setSearchText(getProperty("rule." + ruleNumber + ".search.text"));

                // 加载搜索类型（string 或 regex）
                String searchType = getProperty("rule." + ruleNumber + ".search.type");
                // Only regex, in any case, selects regex matching; a missing or other value gives
                // string.
                rule.setSearchType("regex".equalsIgnoreCase(searchType) ? "regex" : "string");

                // 加载替换文本
                rule.setReplaceText(getProperty("rule." + ruleNumber + ".replace.text"));

                // 加载是否全局替换
                String replaceAll = getProperty("rule." + ruleNumber + ".replace.all");
                // replace.all and case.sensitive default to true; only the value false in any case
                // turns them off, so a missing key or "no" yields true.
                rule.setReplaceAll(!"false".equalsIgnoreCase(replaceAll));

                // 加载是否区分大小写
                String caseSensitive = getProperty("rule." + ruleNumber + ".case.sensitive");
                rule.setCaseSensitive(!"false".equalsIgnoreCase(caseSensitive));

                // 添加到规则列表
                rules.add(rule);
            }

            // 继续加载下一条规则
            ruleNumber++;
        }

    }

    /**
     * 获取所有规则
     *
     * @return 规则列表
     */
    public static List<RuleConfig> getRules() {
        // Returns the live list, not a copy.
        return rules;
    }

    /**
     * 获取所有启用规则的URL模式
     * 用于在Filter中确定哪些URL需要被过滤
     *
     * @return URL模式列表
     */
    public static List<String> getUrlPatterns() {
        // Builds a new list on each call by concatenating every rule's patterns in rule order; a
        // pattern used by two rules appears twice.
        List<String> patterns = new ArrayList<>();
        for (RuleConfig rule : rules) {
            patterns.addAll(rule.getUrlPatterns());
        }
        return patterns;
    }

    /**
     * 获取配置属性
     */
    private static String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * 获取配置属性
     */
    private static String getProperty(String key, String defaultValue) {
        return properties.getOrDefault(key, defaultValue);
    }

    /**
     * 重新加载配置
     */
    public static void reload() {
        // The property cache is refreshed and the rules list is rebuilt from it.
        properties.clear();
        loadProperties();
        // A new list is assigned instead of clearing the old one, so a caller still holding a list
        // from getRules keeps the previous rules.
        rules = new ArrayList<>();
        loadRules();
    }

    /**
     * 规则配置
     * <p>
     * 表示一条替换规则，包含：
     * - 哪些URL需要被处理
     * - 要替换的文本
     * - 替换为什么
     * - 匹配选项
     */
    public static class RuleConfig {

        /**
         * 规则ID（用于调试和日志记录）
         */
        private String id;

        /**
         * 是否启用此规则
         */
        private boolean enabled;

        /**
         * URL匹配模式列表
         * 用于确定哪些URL需要被这条规则处理
         */
        private List<String> urlPatterns = new ArrayList<>();

        /**
         * 要搜索的文本（input）
         */
        private String searchText;

        /**
         * 搜索类型：string（普通字符串）或 regex（正则表达式）
         */
        private String searchType = "string";

        /**
         * 替换为的文本（targer）
         */
        private String replaceText;

        /**
         * 是否替换所有匹配（true=全部，false=仅第一个）
         */
        private boolean replaceAll = true;

        /**
         * 是否区分大小写
         */
        private boolean caseSensitive = true;

        // ===== Getter 和 Setter 方法 =====

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<String> getUrlPatterns() {
            return urlPatterns;
        }

        /**
         * Keeps the given list itself; loadRules passes an Arrays.asList view, which cannot grow
         * or shrink.
         */
        public void setUrlPatterns(List<String> urlPatterns) {
            this.urlPatterns = urlPatterns;
        }

        public String getSearchText() {
            return searchText;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }

        public String getSearchType() {
            return searchType;
        }

        public void setSearchType(String searchType) {
            this.searchType = searchType;
        }

        public String getReplaceText() {
            return replaceText;
        }

        public void setReplaceText(String replaceText) {
            this.replaceText = replaceText;
        }

        public boolean isReplaceAll() {
            return replaceAll;
        }

        public void setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        @Override
        public String toString() {
            // Leaves out the search type and the replace-all and case flags.
            return "RuleConfig{" +
                    "id='" + id + '\'' +
                    ", patterns=" + urlPatterns +
                    ", search='" + searchText + '\'' +
                    ", replace='" + replaceText + '\'' +
                    '}';
        }
    }
}
