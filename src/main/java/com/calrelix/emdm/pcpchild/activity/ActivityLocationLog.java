/*
 * Reads the whole location log file into memory and shows it as text. It rereads on every resume,
 * so lines written while the screen was away appear on return.
 */
package com.calrelix.emdm.pcpchild.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.log.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Shows the location log, one line per fix, as LBSManager wrote it.
 */
public class ActivityLocationLog extends Activity {

    private TextView tvLocationLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_log);
        setTitle(R.string.location_log_title);
        tvLocationLog = (TextView) findViewById(R.id.tvLocationLog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FileUtil.getLogFile maps "location" to log/location.log in the app's files dir.
        tvLocationLog.setText(readLog(FileUtil.getLogFile("location")));
    }

    /**
     * The whole file as text; empty when there is none yet.
     */
    private static String readLog(File file) {
        // A missing file shows as an empty screen rather than an error.
        if (!file.exists()) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            // Loops until read returns -1 at the end of the file; the loop also stops if read
            // returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // After a read error, the bytes read so far are still shown.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Decoded as UTF-8, the same encoding FileUtil.WriteLog writes.
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
