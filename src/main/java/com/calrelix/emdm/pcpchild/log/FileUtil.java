/*
 * Appends time-stamped lines to one text file per name under the app's files dir, creating the log
 * folder when needed.
 */
package com.calrelix.emdm.pcpchild.log;

import com.calrelix.emdm.pcpchild.classtime.Utils;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Plain-text logs in the app's files dir: log/NAME.log, one time-stamped line per WriteLog.
 */
public class FileUtil {

    /**
     * Appends "yyyy-MM-dd HH:mm:ss content" to log file name (callers: WriteLog(text, "location")).
     * A write failure is only printed.
     */
    public static synchronized void WriteLog(String content, String name) {
        File file = getLogFile(name);
        // Creates files/log on first use; the call's result is ignored when the folder already
        // exists.
        file.getParentFile().mkdirs();
        Writer writer = null;
        try {
            // true opens the file in append mode, so earlier lines stay; each call opens and
            // closes the file.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            // Example: content fix gives the formatted current time, a space, fix and a newline.
            writer.write(Utils.getCalendarTime(System.currentTimeMillis()) + " " + content + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static File getLogFile(String name) {
        // Example: name location gives files/log/location.log.
        return new File(UtilApplication.getUtilApplication().getFilesDir(), "log/" + name + ".log");
    }
}
