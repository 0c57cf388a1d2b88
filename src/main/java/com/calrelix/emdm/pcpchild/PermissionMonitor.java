/*
 * checkPermission either cancels or posts one notification per permission, keyed by the hash of
 * its name, so repeated checks update one notification in place instead of stacking. On Android O
 * and later the channel is created before posting.
 */
package com.calrelix.emdm.pcpchild;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.emdm.launcher.R;

/**
 * Tells the child, with a notification that opens this app's settings page, that a permission the
 * app needs is not granted. The notification is removed once the permission is granted.
 */
public class PermissionMonitor {
    private static final String CHANNEL_ID = "pcp_permission";

    private static PermissionMonitor sInstance;

    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private final Context mContext;

    private PermissionMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * One instance per application context.
     */
    public static synchronized PermissionMonitor getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PermissionMonitor(context);
        }
        return sInstance;
    }

    public void checkPermission(String permission) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used for notify, cancel and the PendingIntent request code, e.g. every
        // check of "android.permission.CAMERA" uses one slot; two names with equal hashes would
        // share it.
        int id = permission.hashCode();
        // Checks this process's own pid and uid, that is, whether this app holds the permission
        // right now.
        if (mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            // Granted: removes any earlier notification and stops there.
            nm.cancel(id);
            return;
        }

        Notification.Builder builder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so doing this on every
            // check is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.permission_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mContext.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31; UPDATE_CURRENT refreshes
        // an existing PendingIntent with the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String text = mContext.getString(R.string.permission_not_granted, getLabel(permission));
        builder.setSmallIcon(UtilBuildVariant.getAppIcon())
                .setContentTitle(UtilBuildVariant.getAppName())
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(mContext, id, settings, flags))
                .setAutoCancel(true);
        nm.notify(id, builder.build());
    }

    /**
     * The system's label for the permission, or its short name when the system has none.
     */
    private CharSequence getLabel(String permission) {
        PackageManager pm = mContext.getPackageManager();
        try {
            CharSequence label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
            // loadLabel falls back to the raw name when a permission has no label, so that result
            // is rejected along with empty labels.
            if (label != null && label.length() > 0 && !permission.contentEquals(label)) {
                return label;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall through to the name
        }
        // e.g. "android.permission.CAMERA" gives "CAMERA"; a name with no dot gives -1 + 1 = 0 and
        // is kept whole.
        return permission.substring(permission.lastIndexOf('.') + 1);
    }
}
