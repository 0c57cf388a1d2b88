/*
 * Relays class start and class end signals inside the process. On class end, it may start
 * installing a pending app version. Both actions are registered through LocalBroadcastManager, so
 * only broadcasts sent in this process reach it. ClassTimeMonitorReceiver is one such sender. Any
 * exception thrown while handling is turned into a log record and queued for upload.
 */
package com.calrelix.emdm.pcpchild.classtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calrelix.emdm.Mdm;
import com.calrelix.emdm.databaselog.LogUtil;
import com.calrelix.emdm.pcpchild.version.VersionUpdateManagerForBaidu;
import com.calrelix.emdm.pcpchild.version.VersionUpdateUtil;

public class ClassStateChangeReceiver extends BroadcastReceiver
{
    /**
     * Local action names. ClassTimeMonitorReceiver sends them after it receives its own global
     * start and end actions.
     */
    public static final String ACTION_CLASS_TIME_START = "com.calrelix.pcpchild.CLASS_TIME_STATE_START";
    public static final String ACTION_CLASS_TIME_END = "com.calrelix.pcpchild.CLASS_TIME_STATE_END";


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            try
            {
                String action = intent.getAction();
                // An intent with no action throws here, and the catch below turns that into an
                // uploaded log.
                if (action.equals(ACTION_CLASS_TIME_START))
                {
                    //todo 如果有需要在进入上课模式的时候做的一些工作,则在此处操作
                }
                else if (action.equals(ACTION_CLASS_TIME_END))
                {   // 下课:根据标志位判断是否安装新版本
                    // The extra defaults to false. An end intent without it never triggers an
                    // install.
                    if (intent.getBooleanExtra("extra_need_install_new_version", false))
                    {
                        // 3: 百度平台
                        if(VersionUpdateUtil.getUpdatePlate() == VersionUpdateUtil.PLATE_BAIDU)
                        {
                            // Install runs only when the flag is set and the update plate is Baidu's.
                            // Every other plate ignores the flag.
                            VersionUpdateManagerForBaidu.getInstance(context).startInstall();
                        }
                    }
                    //todo 如果有需要在上课状态变成下课状态的时候做的一些工作,则在此处操作
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Only the exception message goes into the upload record, not the frames printed
                // just above.
                String stackTrace = "exception:" + e.getMessage();
                String description = "exception";
                long logTime = LogUtil.getCurrentTime();

                String uploadLog = LogUtil.generalUploadLog(stackTrace, description, logTime);
                // The record is queued on the shared upload thread, not sent from inside
                // onReceive.
                Mdm.getUploadInfoThread().addNewJsonTask(uploadLog);
            }
        }
    }
    public void register(Context pContext)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLASS_TIME_END);
        filter.addAction(ACTION_CLASS_TIME_START);
        // Both actions share one filter. The same instance must be passed to unregister to stop
        // delivery.
        LocalBroadcastManager.getInstance(pContext).registerReceiver(this, filter);
    }

    public void unregister(Context pContext)
    {
        LocalBroadcastManager.getInstance(pContext).unregisterReceiver(this);
    }
}
