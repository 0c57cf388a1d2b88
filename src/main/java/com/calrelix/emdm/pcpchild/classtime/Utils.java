/*
 * Formats millisecond times as local date-time strings, and writes class-time ranges to the
 * serverTimeRange log through FileUtil.
 */
package com.calrelix.emdm.pcpchild.classtime;

import com.calrelix.emdm.pcpchild.log.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class-time helpers: time formatting and the record of the range a lock started for.
 */
public class Utils {
    public static String getCalendarTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // default locale and time zone apply.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Notes the range the class-time lock started for in the serverTimeRange log.
     */
    public static void setClassTimeRange(ClassTimeRange range) {
        FileUtil.WriteLog("class time range: " + getCalendarTime(range.begin) + " - " + getCalendarTime(range.end),
                "serverTimeRange");
    }
}
