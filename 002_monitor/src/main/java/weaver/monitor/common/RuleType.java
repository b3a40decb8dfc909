package weaver.monitor.common;

/**
 * CORE: the built-in rules of the monitor; COMMON: rules loaded from rule packages. The type is
 * the Quartz job group of a rule.
 */
public enum RuleType {
    CORE, COMMON;

    /**
     * The constant whose name matches the text, ignoring case; the default for blank or unknown text.
     */
    public static RuleType toRuleType(String text, RuleType defaultType) {
        if (text != null) {
            for (RuleType type : values()) {
                if (type.name().equalsIgnoreCase(text.trim())) {
                    return type;
                }
            }
        }
        return defaultType;
    }
}
