/*
 * Turns the global class start and class end actions into the local actions that
 * ClassStateChangeReceiver handles. The class end path carries the install-new-version flag
 * across, defaulting to false.
 */
package com.calrelix.emdm.pcpchild.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calrelix.emdm.databaselog.LogUtil;

public class ClassTimeMonitorReceiver extends BroadcastReceiver
{
    /**
     * Global action names, separate from the local ones declared in ClassStateChangeReceiver.
     */
    public static final String END_CLASS_ACTION = "com.calrelix.mdm.action.CLASS_TIME_MONITOR_END_CLASS";
    public static final String START_CLASS_ACTION = "com.calrelix.mdm.action.CLASS_TIME_MONITOR_START_CLASS";


    public static final String CLASS_TIME_EXTRA = "classTimeExtra";

    public static final String TAG = "ClassReceiver";

    private final int LOCKED = 1;
    private final int UNLOKED = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // 如果闹钟为上课
            if (action.equals(START_CLASS_ACTION))
            {
                String classtime = "进入学习模式手机时间:" + LogUtil.getCalendarTime(LogUtil.getCurrentTime());
                Log.e(TAG, "START_CLASS_ACTION:"+ action);

                Intent classStartIntent = new Intent(ClassStateChangeReceiver.ACTION_CLASS_TIME_START);
                // The local broadcast reaches only receivers registered through
                // LocalBroadcastManager in this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(classStartIntent);
            }
            // 如果时钟为下课
            else if (action.equals(END_CLASS_ACTION))
            {
                String classtime = "离开学习模式手机时间:" + LogUtil.getCalendarTime(LogUtil.getCurrentTime());
                Log.e(TAG, "END_CLASS_ACTION:"+ action);

                // A fresh intent starts with no extras, so the install flag is copied over
                // explicitly.
                Intent classEndIntent = new Intent(ClassStateChangeReceiver.ACTION_CLASS_TIME_END);
                boolean needInstallNewVersion = intent.getBooleanExtra("extra_need_install_new_version", false);
                classEndIntent.putExtra("extra_need_install_new_version", needInstallNewVersion);
                LocalBroadcastManager.getInstance(context).sendBroadcast(classEndIntent);
            }
        }
    }
}
