/*
 * Date formatting and hour arithmetic on the default time zone.
 */
package weaver.monitor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String getFormatDateTime(Date date) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formateDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * The time the given number of hours before now.
     */
    public static Date beforeOneHourToNowDate(int hours) {
        Calendar calendar = Calendar.getInstance();
        // For example, hours=3 at 01:00 gives 22:00 of the previous day.
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return calendar.getTime();
    }
}
