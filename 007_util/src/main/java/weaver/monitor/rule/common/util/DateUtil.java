package weaver.monitor.rule.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * The time (milliseconds) in the pattern, e.g. yyyyMMddHHmmss.
     */
    public static String formateDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
