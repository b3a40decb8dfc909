/*
 * Wraps text in ANSI colour escapes for terminal output.
 */
package weaver.monitor.dbmanager.util;

/**
 * <pre>
 * 终端颜色（ANSI转义序列）。
 *
 * </pre>
 *
 */
public class AnsiUtil {
    private static final String RESET = "\u001B[0m";

    private static String color(String code, String text) {
        // e.g. error("x") gives ESC[31m, then x, then ESC[0m. The trailing reset keeps the colour
        // from spilling into later output.
        return "\u001B[" + code + "m" + text + RESET;
    }

    public static String error(String text) {
        return color("31", text);
    }

    public static String success(String text) {
        return color("32", text);
    }

    public static String warning(String text) {
        return color("33", text);
    }

    public static String blue(String text) {
        return color("34", text);
    }

    public static String info(String text) {
        return color("36", text);
    }
}
