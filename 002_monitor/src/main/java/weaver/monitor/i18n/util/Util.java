package weaver.monitor.i18n.util;

/**
 * Value conversions of the i18n code.
 */
public class Util {

    private Util() {
    }

    /**
     * The trimmed text as an int, or defaultValue when it is null or not a whole number.
     */
    public static int getIntValue(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
