/*
 * Drives VersionDialogActivity end to end, from the version check to the download. The manager
 * singleton is cleared by reflection and the configuration preferences are pointed at
 * StandInServer, which is told to offer version 2.0 with a temporary APK. Robolectric is given
 * mounted storage and a connected Wi-Fi network. Starting the activity begins the check. The test
 * then pumps the main looper until an AlertDialog appears, clicks its positive button, and expects
 * one DownloadManager request, the check flag cleared and the activity finishing.
 */
package com.calrelix.emdm.pcpchild.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.calrelix.testsupport.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

/**
 * VersionDialogActivity runs VersionUpdateManager2's check against the stand-in maintenance
 * platform and hosts the dialog its NewVesionCallback answer shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionDialogActivityTest {

    @Test
    public void newerVersionDialogDownloadsAndCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // sInstance is set to null so that getInstance builds a new manager for this test instead
        // of reusing one whose state another test left behind.
        Field instance = VersionUpdateManager2.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString(MaintenencePlatUpdate.KEY_SERVER_URL, StandInServer.url()).commit();
        File apk = File.createTempFile("new", ".apk");
        apk.deleteOnExit();
        StandInServer.admin("/admin/version", "versionCode", "2", "versionName", "2.0", "apk", apk.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        VersionDialogActivity activity = Robolectric.setupActivity(VersionDialogActivity.class);
        // The check flag is already set when setupActivity returns, before any dialog exists; it
        // is expected to be cleared again after the positive click.
        assertTrue(VersionUpdateManager2.getInstance().ischeckNewVersionNow());
        // The server answer does not arrive on the main thread. Each pass idles the main looper
        // and sleeps 10 ms, and the test fails with "no dialog" once 10000 ms of wall-clock time
        // have passed.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must name the offered version 2.0, as registered with StandInServer above.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Exactly one request shows that the positive click enqueued the download once.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertFalse(VersionUpdateManager2.getInstance().ischeckNewVersionNow());
        assertTrue(activity.isFinishing());
    }
}
