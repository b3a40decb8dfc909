/*
 * String helpers: emptiness checks that treat blank text and the literal "null" as empty,
 * zero-padding, lenient int parsing, and joining or splitting text around the SEPARATOR marker.
 */
package weaver.monitor.netty.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.log.Logger;

public class StringUtil {

    private static final Logger logger = Logger.getLogger(StringUtil.class);

    public static String SEPARATOR = "<separator>";

    /**
     * Trims first, so " NULL " and "   " are both empty.
     */
    public static final boolean isEmpty(String value) {
        return null == value
               || "".equals(value.trim())
               || "null".equals(value.trim().toLowerCase());
    }

    public static boolean isNotEmpty(String content) {
        return !StringUtil.isEmpty(content);
    }

    public static final boolean hasText(String value) {
        return !isEmpty(value) && !"null".equalsIgnoreCase(value);
    }

    /**
     * For example, polishZero(7, 3) gives "007", while polishZero(1234, 3) gives "1234" and is not
     * cut.
     */
    public static final String polishZero(int sourceDate, int formatLength) {

        return String.format("%0" + formatLength + "d", sourceDate);
    }

    /**
     * Returns 0 for null, non-numeric or out-of-range text, and also for " 12", because parseInt
     * does not trim.
     */
    public static final int toInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Every kept piece is followed by the separator, the last one included, so addSeparator("a",
     * null, "b") gives "a<separator>b<separator>".
     */
    public static final String addSeparator(String... contents) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String content : contents) {
            if (StringUtil.hasText(content)) {
                stringBuffer.append(content).append(SEPARATOR);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Each match stays at the end of its piece, and split drops the trailing empty string. For
     * example, splitReg("a1b2", "\\d") gives ["a1", "b2"].
     */
    public static String[] splitReg(String content, String reg) {
        String parsedContent = addSeparatorAtReg(content, reg);
        String[] contents = parsedContent.split(SEPARATOR);
        return contents;
    }

    /**
     * 在匹配的正则表达式处加入分隔符
     * @param content
     * @param reg
     * @return
     */
    public static String addSeparatorAtReg(String content, String reg) {
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hitText = content.substring(matcher.start(), matcher.end());
            String replaceText = String.format("%s%s", hitText, SEPARATOR);
            // quoteReplacement is needed because a match containing $ or \ would otherwise be read
            // as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replaceText));
        }
        // Copies whatever follows the last match, or the whole content if nothing matched.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
