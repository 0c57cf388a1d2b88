/*
 * Exercises the child-agent update flow by broadcasting ACTION_UPDATE_CHILD_AGENT and watching its
 * effects: toasts, the "ver_up" record, DownloadManager requests, package installer sessions and
 * the confirm dialog. setUp clears the UpdateChildManager singleton and points all three update
 * server URLs at StandInServer. It offers version 2 on platforms 2 and 4 with a temporary APK,
 * with mounted storage, Wi-Fi, the downloads provider installed and the app signed "a1b2". Work
 * finishes off the main thread, so the helpers poll with await. Downloads never run by themselves:
 * completeDownload writes the file and marks the row successful, and downloadCompleteBroadcast
 * hands it back to the app.
 */
package com.calrelix.emdm.pcpchild.versionnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.calrelix.emdm.launcher.R;
import com.calrelix.testsupport.PlatformHost;
import com.calrelix.testsupport.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * ACTION_UPDATE_CHILD_AGENT through UpdateChildReceiver and UpdateChildManager, against the
 * stand-in server as maintenance platform and distribution platforms. The installed app is
 * version 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateChildTest {

    /**
     * setUp installs this package, and the storage test disables it to make DownloadManager
     * unusable.
     */
    private static final String DOWNLOADS_PROVIDER = "com.android.providers.downloads";

    private Application app;
    /**
     * The manager's own record: awaitDownload reads "downloading_id" from it and the tests read
     * "server_ver".
     */
    private SharedPreferences record;
    /**
     * Shadow of the app's DownloadManager; its request count and stored requests show what the
     * manager enqueued.
     */
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton; each test starts with a fresh one.
        Field instance = UpdateChildManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        pointUpdateServersAt(StandInServer.url());
        // Reset clears the server's request log, which later checks such as the "[]" answer for
        // /update/latest rely on.
        StandInServer.admin("/admin/reset");
        File apk = File.createTempFile("new", ".apk");
        apk.deleteOnExit();
        // Version 2 against the installed version 1 means every test starts with an update
        // available, unless it sets the version again.
        serverVersion("2", "2,4", apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        record = app.getSharedPreferences("ver_up", Context.MODE_PRIVATE);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        PlatformHost.install();
        // The phone's system downloads provider, which DownloadManager needs.
        PackageInfo provider = new PackageInfo();
        provider.packageName = DOWNLOADS_PROVIDER;
        shadowOf(app.getPackageManager()).installPackage(provider);
        // The installed app is signed "a1b2". Tests give the downloaded archive the same or
        // another signature to decide whether it may be installed.
        signatures(app.getPackageName(), null, "a1b2");
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledSilently() throws Exception {
        // A user-started check (selfCheck false) shows the start toast as soon as the broadcast is
        // handled, before any server answer.
        sendUpdate(false);
        assertEquals(app.getString(R.string.start_check_update), ShadowToast.getTextOfLatestToast());
        long id = awaitDownload();
        // The request's URI shows the APK is fetched from /update/apk on the address the update
        // servers were pointed at.
        assertEquals(StandInServer.url() + "/update/apk", shadowOf(downloads.getRequest(id)).getUri().toString());
        // server_ver is recorded with the download, and the reuse test relies on comparing it with
        // the next server version.
        assertEquals(2, record.getInt("server_ver", -1));

        File apk = completeDownload(id);
        // A matching signature on the archive lets the completion broadcast open exactly one
        // installer session.
        signatures(app.getPackageName(), apk.getPath(), "a1b2");
        downloadCompleteBroadcast(id);

        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(app.getString(R.string.start_check_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkSignedOtherwiseIsNotInstalled() throws Exception {
        sendUpdate(false);
        long id = awaitDownload();
        File apk = completeDownload(id);
        // A signature other than the installed "a1b2": the completion handler shows the failure
        // toast and opens no installer session.
        signatures(app.getPackageName(), apk.getPath(), "ffff");
        downloadCompleteBroadcast(id);

        assertEquals("升级安装失败，请手动下载安装", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void sameVersionOrUnreachableServerEndTheCheck() throws Exception {
        // Server version 1 equals the installed version, so the check ends with the up-to-date
        // toast.
        serverVersion("1", "2,4", null);
        sendUpdate(false);
        awaitToast("孩子端已是最新版本");

        // Binding port 0 and then closing the socket gives a local port that nothing listens on,
        // so every server request fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointUpdateServersAt("http://127.0.0.1:" + closed.getLocalPort());
        sendUpdate(false);
        awaitToast("升级失败，请检查网络后重试");
        // Both endings clear the busy flag and enqueue no download.
        assertFalse(UpdateChildManager.getInstance().isUpdateNow());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void platformsWithoutDownloadAreTriedInTurn() {
        // With an empty platforms value no platform offers a download. The client still asks
        // platform 2 and then platform 4 before ending with the error message.
        serverVersion("2", "", null);
        sendUpdate(false);
        awaitToast(app.getString(R.string.update_confirm_dialog_error_message));

        String asked = StandInServer.requests("/update/latest");
        // (?s) lets .* span line breaks, so the pattern only checks that a request for platform 2
        // comes before one for platform 4 somewhere in the log.
        assertTrue(asked, asked.matches("(?s).*\"platform\":\"2\".*\"platform\":\"4\".*"));
        assertEquals(0, downloads.getRequestCount());
        assertFalse(UpdateChildManager.getInstance().isUpdateNow());
    }

    @Test
    public void repeatedRequestIsRefusedQuietlyForSelfCheck() {
        // The first broadcast carries no extra and starts a user check that shows the start toast.
        // The second arrives while that check runs and is a self-check, so it is refused without a
        // toast, leaving one toast in all.
        app.sendBroadcast(new Intent(UpdateChildReceiver.ACTION_UPDATE_CHILD_AGENT));
        app.sendBroadcast(new Intent(UpdateChildReceiver.ACTION_UPDATE_CHILD_AGENT)
                .putExtra(UpdateChildReceiver.IS_SELF_CHECK_UPDATE, true));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());

        // A user-started request during the same check is refused with the do-not-repeat toast,
        // while the first check still goes on to enqueue its download.
        sendUpdate(false);
        assertEquals(app.getString(R.string.do_no_check_update_repeat), ShadowToast.getTextOfLatestToast());
        awaitDownload();
    }

    @Test
    public void selfCheckShowsNoToast() {
        serverVersion("1", "2,4", null);
        sendUpdate(true);
        // A self-check that ends up to date shows nothing, so its end can only be seen through the
        // busy flag.
        await(() -> !UpdateChildManager.getInstance().isUpdateNow());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void mobileNetworkAsksFirst() {
        // On mobile data the check stops at a confirm dialog before downloading.
        network(ConnectivityManager.TYPE_MOBILE);
        sendUpdate(false);
        // Its positive button carries the cancel label, its negative one OK.
        clickConfirm(AlertDialog.BUTTON_POSITIVE);
        // Cancelling ends the check and clears the busy flag, so the next sendUpdate is accepted
        // and not refused as a repeat.
        assertFalse(UpdateChildManager.getInstance().isUpdateNow());
        assertEquals(0, downloads.getRequestCount());

        sendUpdate(false);
        // OK continues to the download, which awaitDownload then waits for.
        clickConfirm(AlertDialog.BUTTON_NEGATIVE);
        awaitDownload();
    }

    /** A phone that refuses this app's system dialog window type. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class WindowTypeRefused extends ShadowWindowManagerImpl {
        /**
         * Every window add throws BadTokenException, so the confirm dialog can never be shown.
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Test
    @Config(shadows = WindowTypeRefused.class)
    public void refusedConfirmDialogEndsTheCheck() {
        // Mobile data makes the check try the confirm dialog. After the exception the busy flag
        // must still clear, or every later request would be refused as a repeat.
        network(ConnectivityManager.TYPE_MOBILE);
        sendUpdate(false);
        await(() -> !UpdateChildManager.getInstance().isUpdateNow());
    }

    @Test
    public void downloadForSameVersionIsReusedForOtherVersionDropped() throws Exception {
        sendUpdate(false);
        long id = awaitDownload();
        File apk = completeDownload(id);
        // Signing the finished file "a1b2" makes it installable for the next check.
        signatures(app.getPackageName(), apk.getPath(), "a1b2");

        // Same server version: installed from the file already there, nothing downloaded.
        StandInServer.admin("/admin/reset");
        sendUpdate(false);
        // Waiting on the busy flag covers the install, which then shows as the single installer
        // session. The empty /update/latest log shows no platform was asked.
        await(() -> !UpdateChildManager.getInstance().isUpdateNow());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals("[]", StandInServer.requests("/update/latest"));

        // Another server version: the old download is removed and a new one made.
        serverVersion("3", "2,4", null);
        sendUpdate(false);
        // The record still holds the old id until the new request is enqueued, so the wait is for
        // any id other than it.
        long newId = awaitDownload(id);
        assertFalse(apk.exists());
        assertEquals(null, downloads.getRequest(id));
        assertEquals(3, record.getInt("server_ver", -1));
        assertTrue(newId != id);
    }

    @Test
    public void noStorageOrDisabledDownloadManagerStopsTheCheck() {
        // With no external storage the check ends with the no-sdcard toast before any download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sendUpdate(false);
        awaitToast(app.getString(R.string.no_sdcard_toast));
        assertFalse(UpdateChildManager.getInstance().isUpdateNow());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is back, but the downloads provider is disabled by the user, so the check stops
        // with the download-manager-disabled toast and enqueues nothing.
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS_PROVIDER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        sendUpdate(false);
        awaitToast(app.getString(R.string.update_download_manager_disabled));
        assertFalse(UpdateChildManager.getInstance().isUpdateNow());
        assertEquals(0, downloads.getRequestCount());
    }

    // ---- helpers ----

    private void pointUpdateServersAt(String url) {
        // All three keys take the same URL, so the maintenance platform and both distribution
        // platforms are answered by one server.
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("maintenance_server_url", url)
                .putString("pgyer_server_url", url)
                .putString("qiniu_server_url", url).commit();
    }

    /**
     * The apk is optional; without it, only the version code and platform list are changed on the
     * server.
     */
    private static void serverVersion(String code, String platforms, File apk) {
        if (apk == null) {
            StandInServer.admin("/admin/version", "versionCode", code, "platforms", platforms);
        } else {
            StandInServer.admin("/admin/version", "versionCode", code, "platforms", platforms, "apk", apk.getPath());
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of the given type; Wi-Fi goes straight to the download and mobile
        // asks first.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The installed app (pApkPath null) or the APK at pApkPath, signed with pSignature. */
    private void signatures(String pkg, String pApkPath, String pSignature) {
        PackageInfo info;
        if (pApkPath == null) {
            // For the installed app, the package manager's own PackageInfo is changed in place.
            // For an archive, a new PackageInfo is registered for that path, so both kinds of
            // lookup see the given signature.
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        } else {
            info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(pApkPath, info);
        }
        info.signatures = new Signature[]{new Signature(pSignature)};
    }

    private void sendUpdate(boolean selfCheck) {
        app.sendBroadcast(new Intent(UpdateChildReceiver.ACTION_UPDATE_CHILD_AGENT)
                .putExtra(UpdateChildReceiver.IS_SELF_CHECK_UPDATE, selfCheck));
        // Idling runs the receiver and anything it posted to the main thread before returning;
        // work finished on other threads still needs await.
        ShadowLooper.idleMainLooper();
    }

    private long awaitDownload() {
        // -1 is the default read when no download id has been recorded, so any recorded id ends
        // the wait.
        return awaitDownload(-1);
    }

    /** Waits until the manager has recorded a download other than pOldId and returns its id. */
    private long awaitDownload(long pOldId) {
        await(() -> record.getLong("downloading_id", -1) != pOldId);
        return record.getLong("downloading_id", -1);
    }

    /** DownloadManager's part: the file at the request's destination, the row successful. */
    private File completeDownload(long id) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        // The path comes from the destination the manager set on its request; its folders may not
        // exist yet, hence mkdirs.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is not parsed, because archive info comes from the PackageInfo
            // registered in signatures().
            out.write(new byte[]{'P', 'K'});
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    private void downloadCompleteBroadcast(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    private void clickConfirm(int which) {
        // The dialog comes from work done off the main thread, so the wait is until one exists and
        // is showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        // reset forgets this dialog, so the next clickConfirm waits for a new one instead of
        // clicking the dismissed one.
        ShadowAlertDialog.reset();
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // There is a wall-clock limit of 10000 ms, after which the test fails with "timed
            // out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interruption is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}
