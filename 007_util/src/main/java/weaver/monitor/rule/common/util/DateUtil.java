package weaver.monitor.rule.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Time ranges of the dashboard's charts.
 */
public class DateUtil {

    /**
     * Reads the range stored under key ("time": the chart, "judgmentsTime": the ranking) of a
     * page's chart setting, a map such as {"time": ["2024-01-02 10:00:00", "2024-01-02 11:00:00"]}
     * (strings "yyyy-MM-dd HH:mm:ss" or epoch milliseconds) or {"time": 60} (the last 60 minutes,
     * up to now). Answers "startTime" and "endTime"; both null when the setting has no such range.
     */
    public static Map<String, Date> getFormatDate(Object setting, String key) throws ParseException {
        Map<String, Date> rs = new HashMap<>();
        rs.put("startTime", null);
        rs.put("endTime", null);
        Object range = setting instanceof Map ? ((Map<?, ?>) setting).get(key) : null;
        if (range instanceof Number || (range instanceof String && ((String) range).matches("\\d+"))) {
            long minutes = Long.parseLong(String.valueOf(range));
            Date end = new Date();
            rs.put("startTime", new Date(end.getTime() - minutes * 60000L));
            rs.put("endTime", end);
        } else if (range instanceof Collection && ((Collection<?>) range).size() == 2) {
            Iterator<?> it = ((Collection<?>) range).iterator();
            rs.put("startTime", toDate(it.next()));
            rs.put("endTime", toDate(it.next()));
        }
        return rs;
    }

    /**
     * The time (milliseconds) in the pattern, e.g. yyyyMMddHHmmss.
     */
    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static Date toDate(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(value));
    }
}
