package weaver.monitor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * Small string, collection and date helpers of the upgrade flows.
 */
public class Util {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static String null2String(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String null2String(String s) {
        return s == null ? "" : s;
    }

    public static String null2String(String s, String dflt) {
        return s == null ? dflt : s;
    }

    /**
     * The elements' texts joined by the separator.
     */
    public static String join(Iterator<?> it, char separator) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        while (it.hasNext()) {
            if (n++ > 0) {
                sb.append(separator);
            }
            sb.append(null2String(it.next()));
        }
        return sb.toString();
    }

    /**
     * Now as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The current date and time cut to the given number of fields: 1 year, 2 year-month,
     * 3 the day, 4 with the hour, 5 with the minute, 6 with the second.
     */
    public static String date(int fields) {
        String[] patterns = {"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};
        int i = Math.max(1, Math.min(fields, patterns.length)) - 1;
        return new SimpleDateFormat(patterns[i]).format(Calendar.getInstance().getTime());
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
