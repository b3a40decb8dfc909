package com.weaver.common.lndevops.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the maker's com.weaver.common.lndevops.util.TimeUtil (no registry serves it): only
 * the member the project calls.
 */
public class TimeUtil {

    /**
     * A calendar set to the time: a Date or Calendar as it is, a text parsed with the pattern
     * (e.g. "02:30" with "HH:mm": 1970-01-01 02:30).
     */
    public static Calendar getCalendar(Object time, String pattern) {
        Calendar calendar = Calendar.getInstance();
        if (time instanceof Calendar) {
            calendar.setTime(((Calendar) time).getTime());
        } else if (time instanceof Date) {
            calendar.setTime((Date) time);
        } else {
            try {
                calendar.setTime(new SimpleDateFormat(pattern).parse(String.valueOf(time).trim()));
            } catch (ParseException e) {
                throw new IllegalArgumentException("time " + time + " does not match " + pattern, e);
            }
        }
        return calendar;
    }
}
