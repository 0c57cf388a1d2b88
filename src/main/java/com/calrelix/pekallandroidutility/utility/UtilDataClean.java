package com.calrelix.pekallandroidutility.utility;

import android.content.Context;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.io.File;

/**
 * Removes this app's own data.
 */
public class UtilDataClean {

    /**
     * Deletes this app's shared preferences, databases and files.
     */
    public static void cleanSelfData() {
        Context context = UtilApplication.getUtilApplication();
        // Cleared through the API first, so the copies already loaded in memory are emptied too.
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        String[] prefsFiles = prefsDir.list();
        if (prefsFiles != null) {
            for (String file : prefsFiles) {
                if (file.endsWith(".xml")) {
                    context.getSharedPreferences(file.substring(0, file.length() - 4), Context.MODE_PRIVATE)
                            .edit().clear().commit();
                }
            }
        }
        deleteChildren(prefsDir);
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
        deleteChildren(context.getFilesDir());
    }

    private static void deleteChildren(File pDir) {
        File[] children = pDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteChildren(child);
            }
            child.delete();
        }
    }
}
