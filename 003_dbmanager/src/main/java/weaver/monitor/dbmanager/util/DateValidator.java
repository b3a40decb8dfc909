/*
 * Checks whether a backup directory name is a date in one of two fixed layouts. Each pattern is
 * tried only when its length equals the name's length, and the parse must be strict and must
 * consume the whole string.
 */
package weaver.monitor.dbmanager.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * <pre>
 * 判断备份目录名是否为日期（yyyy-MM-dd 或 yyyyMMdd）。
 *
 * </pre>
 *
 */
public class DateValidator {
    private static final String[] PATTERNS = {"yyyy-MM-dd", "yyyyMMdd"};

    public static boolean isValidDate(String name) {
        if (name == null) {
            return false;
        }
        for (String pattern : PATTERNS) {
            // The length check picks the pattern: a 10-character name can only be "yyyy-MM-dd" and
            // an 8-character name only "yyyyMMdd". Any other length is rejected without parsing.
            if (name.length() != pattern.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects a month of 13 or a day of 32 instead of rolling it into
            // the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            // parse stops at the first character it cannot use. Requiring the index to reach the
            // end rejects names that only begin with a valid date.
            if (format.parse(name, position) != null && position.getIndex() == name.length()) {
                return true;
            }
        }
        return false;
    }
}
