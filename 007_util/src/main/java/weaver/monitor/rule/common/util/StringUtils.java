package weaver.monitor.rule.common.util;

/**
 * The string checks of the rule side (isBlank, isNotBlank, equals, ...): commons-lang3's.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
