/*
 * Gives the current time in milliseconds, formats a time through class-time Utils, and builds a
 * log entry as a Gson JsonObject serialized to text.
 */
package com.calrelix.emdm.databaselog;

import com.google.gson.JsonObject;
import com.calrelix.emdm.pcpchild.classtime.Utils;

/**
 * Time helpers and the JSON form of a log entry uploaded to the server.
 */
public class LogUtil {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** The time as "yyyy-MM-dd HH:mm:ss" in the default time zone, as class-time Utils gives it. */
    public static String getCalendarTime(long pTime) {
        return Utils.getCalendarTime(pTime);
    }

    /** A log entry as JSON: {"content", "description", "time"}. */
    public static String generalUploadLog(String pContent, String pDescription, long pTime) {
        JsonObject log = new JsonObject();
        log.addProperty("content", pContent);
        log.addProperty("description", pDescription);
        // The time goes in as a JSON number of milliseconds, not as the formatted string.
        log.addProperty("time", pTime);
        return log.toString();
    }
}
