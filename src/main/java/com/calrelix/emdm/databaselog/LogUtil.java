package com.calrelix.emdm.databaselog;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers and the JSON form of a log entry uploaded to the server.
 */
public class LogUtil {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** The time as "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public static String getCalendarTime(long pTime) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(pTime));
    }

    /** A log entry as JSON: {"content", "description", "time"}. */
    public static String generalUploadLog(String pContent, String pDescription, long pTime) {
        JsonObject log = new JsonObject();
        log.addProperty("content", pContent);
        log.addProperty("description", pDescription);
        log.addProperty("time", pTime);
        return log.toString();
    }
}
