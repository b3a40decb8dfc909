/*
 * Checks table or field names, given singly or as a comma separated list, and throws a
 * RuntimeException on the first bad one; null or empty input passes without any check. Each piece
 * from splitByCommaManual is trimmed and capped at 100 characters. It must start with a letter or
 * underscore, and after that may hold only ASCII letters, digits, underscores and dots. So
 * "t_user, s.id" passes and "1abc" throws.
 */
package weaver.monitor.util;

/**
 * Validates table and field names (comma separated lists allowed) before they are used in SQL.
 */
public class TableFieldCheckUtil {

    /**
     * Lookup table indexed by ASCII code, filled once in the static block below; true marks a
     * character allowed after the first position.
     */
    private static final boolean[] LEGAL_CHARS = new boolean[128];

    static {
        LEGAL_CHARS['_'] = true;
        LEGAL_CHARS['.'] = true;
        for (char c = '0'; c <= '9'; c++) {
            LEGAL_CHARS[c] = true;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            LEGAL_CHARS[c] = true;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            LEGAL_CHARS[c] = true;
        }
    }

    public static void checkTableOrFieldName(String value) {
        if (null == value || "".equals(value)) return;

        if (value.contains(",")) {
            String[] array = splitByCommaManual(value);
            for (String v : array) {
                checkTableOrFieldNameInner(v);
            }
        } else {
            checkTableOrFieldNameInner(value);
        }
    }

    /**
     * Splits the string on commas without using a regex
     */
    private static String[] splitByCommaManual(String str) {
        if (str == null || str.isEmpty()) {
            return new String[0];
        }

        char[] chars = str.toCharArray();
        int length = chars.length;

        // first pass: count the commas
        int commaCount = 0;
        for (char c : chars) {
            if (c == ',') commaCount++;
        }

        // The array has one slot more than the number of commas, so leading, trailing or doubled
        // commas yield empty strings: "a,b," gives ["a", "b", ""].
        String[] result = new String[commaCount + 1];
        int index = 0;
        int start = 0;

        // second pass: cut the string at each comma
        for (int i = 0; i < length; i++) {
            if (chars[i] == ',') {
                result[index++] = new String(chars, start, i - start);
                start = i + 1;
            }
        }
        result[index] = new String(chars, start, length - start);

        return result;
    }

    private static void checkTableOrFieldNameInner(String value) {
        // An empty piece from a doubled or trailing comma returns here without error, while a
        // piece made only of spaces fails after trimming below.
        if (null == value || "".equals(value)) return;

        String trimmedValue = value.trim();
        if (trimmedValue.isEmpty()) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }

        if (trimmedValue.length() > 100) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }

        char firstChar = trimmedValue.charAt(0);
        boolean isFirstCharLegal =
                firstChar == '_' ||
                        (firstChar >= 'a' && firstChar <= 'z') ||
                        (firstChar >= 'A' && firstChar <= 'Z');

        if (!isFirstCharLegal) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }

        for (int i = 1; i < trimmedValue.length(); i++) {
            char c = trimmedValue.charAt(i);
            // The c >= 128 test comes first, so a non-ASCII character is rejected before it can
            // index past the 128-entry table.
            if (c >= 128 || !LEGAL_CHARS[c]) {
                throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
            }
        }
    }
}
