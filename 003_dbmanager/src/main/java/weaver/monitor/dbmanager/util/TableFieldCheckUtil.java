/*
 * Checks table and column names before they are joined into SQL text, throwing a RuntimeException
 * for any that breaks the rules. A value with commas is split and each piece checked; one backtick
 * at either end and surrounding spaces are removed first. Null, empty values and empty pieces
 * pass.
 */
package weaver.monitor.dbmanager.util;

import java.util.List;

public class TableFieldCheckUtil {
    /**
     * ASCII lookup of characters allowed after the first; the dot lets names like schema.table
     * pass.
     */
    private static final boolean[] LEGAL_CHARS = new boolean[128];

    static {
        LEGAL_CHARS['_'] = true;
        LEGAL_CHARS['.'] = true;
        // 0-9
        for (char c = '0'; c <= '9'; c++) {
            LEGAL_CHARS[c] = true;
        }
        // a-z
        for (char c = 'a'; c <= 'z'; c++) {
            LEGAL_CHARS[c] = true;
        }
        // A-Z
        for (char c = 'A'; c <= 'Z'; c++) {
            LEGAL_CHARS[c] = true;
        }
    }

    //检查，防止sql注入
    public static void checkTablesOrFields(List<String> names) {
        for (String name : names) {
            checkTableOrFieldName(name);
        }
    }

    public static void checkTableOrFieldName(String value) {
        try {
            // Every checked value is printed, and a failure is rethrown wrapped, keeping the
            // rule's message as the cause.
            System.out.println("校验："+value);
            if (value == null || "".equals(value)) {
                return;
            }
            if (value.contains(",")) {
                // "a,,b" checks "a", "" and "b"; the empty piece passes.
                String[] array = splitByCommaManual(value);
                for (String v : array) {
                    checkTableOrFieldNameInner(v);
                }
            } else {
                checkTableOrFieldNameInner(value);
            }
        }
        catch (Exception e){
            System.out.println("checkTableOrFieldNameERR: "+value);
            throw new RuntimeException(e);
        }
    }

    private static String[] splitByCommaManual(String str) {
        if (str == null || str.isEmpty()) {
            return new String[0];
        }

        // Counting commas first sizes the array to commas + 1, keeping empty pieces, e.g. ",x"
        // gives "" and "x".
        char[] chars = str.toCharArray();
        int length = chars.length;

        // 第一遍：统计逗号数量
        int commaCount = 0;
        for (char c : chars) {
            if (c == ',') commaCount++;
        }

        String[] result = new String[commaCount + 1];
        int index = 0;
        int start = 0;

        // 第二遍：分割
        for (int i = 0; i < length; i++) {
            if (chars[i] == ',') {
                result[index++] = new String(chars, start, i - start);
                start = i + 1;
            }
        }

        // 添加最后一个部分
        result[index] = new String(chars, start, length - start);

        return result;
    }

    //1、只允许字母、数字、下划线、点，首字符必须是字母或下划线
    //2、 length 超过100时，校验不通过
    private static void checkTableOrFieldNameInner(String value) {
        if (value == null || "".equals(value)) {
            return;
        }
        // One backtick per end, then trimming: "` id `" becomes "id" and passes, while "  " trims
        // to empty and throws, unlike "".
        if (value.startsWith("`")){
            value=value.substring(1);
        }
        if (value.endsWith("`")){
            value=value.substring(0,value.length()-1);
        }
        String trimmedValue = value.trim();

        if (trimmedValue.isEmpty()) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }
        if (trimmedValue.length() > 100) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }
        // 第一个字符检查：必须是字母或下划线
        char first = trimmedValue.charAt(0);
        // A digit or dot cannot come first: "1t" fails, "_t" passes.
        boolean firstCheck = first == '_' || (first >= 'a' && first <= 'z') ||
                (first >= 'A' && first <= 'Z');
        if (!firstCheck) {
            throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
        }
        // 后续字符检查：大小写字母、数字、下划线、点
        for (int i = 1; i < trimmedValue.length(); i++) {
            char c = trimmedValue.charAt(i);
            // Characters at or above 128 are rejected before indexing, so the 128-entry table is
            // never overrun.
            if (c >= 128 || !LEGAL_CHARS[c]) {
                throw new RuntimeException("Invalid tablename or fieldNname!value:" + value);
            }
        }
    }
}
