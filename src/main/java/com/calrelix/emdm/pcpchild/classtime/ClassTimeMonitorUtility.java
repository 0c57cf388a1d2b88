/*
 * Static class time state and helpers. It holds the class time ranges in memory and saves
 * time-sync values under the SharedPreferences file "class_time_set". It also cancels the stored
 * alarm and posts start and end broadcasts from a main-looper Handler. The context, range list and
 * state are all static, so every caller shares them. The handler sends with the static context,
 * which must be non-null before any message is handled.
 */
package com.calrelix.emdm.pcpchild.classtime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.util.LinkedList;
import java.util.List;

public class ClassTimeMonitorUtility
{
    private static final String TAG = "ClassTimeMonitor";

    private static Context mContext;
    /**
     * Shared by every caller. setTimeRangeList locks on this list while replacing it, but
     * calculateTime reads and rebuilds it without that lock.
     */
    private static List<ClassTimeRange> mClassTimeRange = new LinkedList<>();

    /**
     * Written only through setKeyGuardStatus.
     */
    private static int mCurrentState;

    /**
     * The keys below all live in the same private preference file named by sharePreferemceName.
     */
    private static final String alarmNumber = "class_time_alarm_number";
    private static final String sharePreferemceName = "class_time_set";
    private static final String alarmAction = "alarm_action";
    private static final String timeDiffrence = "time_diffrence";
    private static final String currentTime = "current_time";
    private static final String elapsedRealtime = "elapsed_realtime";
    private static final String serverTime = "server_time";
    /**
     * Cancelling needs the same request code and action used when the alarm was scheduled, or no
     * PendingIntent matches.
     */
    private static final int REQUEST_CODE = 1024;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604800000 ms.
     */
    private static final long WEEK_MILLISECONDS = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Runs on the application's main looper. msg.obj must be an action String. Codes 0 and 2 are
     * the ones removeAllMessage clears.
     */
    private static Handler mHandler = new Handler(UtilApplication.getUtilApplication().getMainLooper())
    {

        @Override
        public void handleMessage(Message msg)
        {
            String action = (String) msg.obj;
            sendBroadcast(mContext, action);
            if (msg.what == 2)
            {
                if (action.equals(ClassTimeMonitorReceiver.END_CLASS_ACTION))
                {
                    //todo 下课离开班级模式操作
                }
            }
        }
    };


    public static void setKeyGuardStatus(int pStatus)
    {
        mCurrentState = pStatus;
    }

    public static int getAlarmNumber(Context pContext)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        // Returns -1 when no count is stored. removeAlarms treats anything not above zero as
        // "nothing to cancel".
        return sharedPreferences.getInt(alarmNumber, -1);
    }

    public static void saveTimeDiffrence(Context pContext, long pTimeDfference, long pCurrentTime, long pElapsedRealtime, long pServerTime)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        // Each value is committed on its own, synchronously, so an interruption partway leaves
        // only some keys updated.
        sharedPreferences.edit().putLong(timeDiffrence, pTimeDfference).commit();
        sharedPreferences.edit().putLong(currentTime, pCurrentTime).commit();
        sharedPreferences.edit().putLong(elapsedRealtime, pElapsedRealtime).commit();
        sharedPreferences.edit().putLong(serverTime, pServerTime).commit();
        String logStr = "时间差：" + pTimeDfference +
                "手机当前时间：" + Utils.getCalendarTime(pCurrentTime) +
                "手机运行时间：" + pElapsedRealtime +
                "服务器时间：" + Utils.getCalendarTime(pServerTime);
    }

    public static long getTimeDiffrence(Context pContext)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        // Returns -1 both when nothing was saved and when -1 itself was saved.
        return sharedPreferences.getLong(timeDiffrence, -1);
    }

    public static long getSystemTime(Context pContext)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(currentTime, -1);
    }

    public static long getElapsedRealtime(Context pContext)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(elapsedRealtime, -1);
    }

    public static long getServerTime(Context pContext)
    {
        SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(serverTime, -1);
    }

    /**
     * The last element is taken as the latest end. If that end has passed, every range moves
     * forward by the same whole number of weeks, so the last end lands after now. Example: last
     * end 10 days ago gives 10 / 7 = 1 week, plus 1 = 2, so every range moves 14 days and the last
     * end is 4 days ahead.
     */
    private static void calculateTime()
    {
        if (mClassTimeRange != null && mClassTimeRange.size() > 0)
        {
            long currentTime = System.currentTimeMillis();
            long driveTime = 0;
            long lastEventEnd = mClassTimeRange.get(mClassTimeRange.size() - 1).end;
            if (currentTime >= lastEventEnd)
            {
                driveTime = currentTime - lastEventEnd;
                // The +1 pushes the last end strictly past now, even when the gap is exactly zero
                // or an exact multiple of a week.
                int weekCount = (int) (driveTime / WEEK_MILLISECONDS) + 1;
                // The ranges are copied first so the shared list can be cleared and refilled with
                // new shifted objects.
                List<ClassTimeRange> tempList = new LinkedList<>();
                for (ClassTimeRange classTimeRange : mClassTimeRange)
                {
                    tempList.add(classTimeRange);
                }
                mClassTimeRange.clear();

                for (ClassTimeRange classTimeRange : tempList)
                {
                    long tempBegin = classTimeRange.begin + weekCount * WEEK_MILLISECONDS;
                    long tempEnd = classTimeRange.end + weekCount * WEEK_MILLISECONDS;
                    mClassTimeRange.add(new ClassTimeRange(tempBegin, tempEnd));
                }
            }
        }
    }


    /**
     * Copies the elements into the shared list; the caller's list itself is not kept. A null
     * argument throws after the clear, leaving the shared list empty.
     */
    public static void setTimeRangeList(List<ClassTimeRange> pTimeRangeList)
    {
        synchronized (mClassTimeRange)
        {
            mClassTimeRange.clear();

            for (ClassTimeRange timeRange : pTimeRangeList)
            {
                mClassTimeRange.add(timeRange);
            }
        }
    }

    public static void removeAlarms(Context pContext)
    {
        int number = getAlarmNumber(pContext);
        Log.e(TAG, "-------number:" + number);

        // Only runs when a positive alarm count was stored. After cancelling, the action and count
        // keys are removed, so a second call does nothing.
        if (number > 0)
        {
            SharedPreferences sharedPreferences = pContext.getSharedPreferences(sharePreferemceName, Context.MODE_PRIVATE);
            String action = sharedPreferences.getString(alarmAction, null);
            Log.e(TAG, "-------action:" + action);

            // Rebuilds the intent from the stored action so that, together with REQUEST_CODE, the
            // PendingIntent matches the scheduled one.
            final Intent alarmIntent = new Intent(action);

            PendingIntent sender = PendingIntent.getBroadcast(pContext, REQUEST_CODE,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sharedPreferences.edit().remove(alarmAction).commit();
            sharedPreferences.edit().remove(alarmNumber).commit();
        }
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time.
     */
    public static synchronized void checkClassStatus(Context context)
    {
        //todo 对于目前的上下课模式不同的平台可以使用实现方式也是不一样的，请根据自己使用到的平台去添加处理逻辑
    }

    private static void sendBroadcast(Context context, String action)
    {
        Intent intent = new Intent(action);
        // A global broadcast, unlike the local ones in ClassStateChangeReceiver.
        // ClassTimeMonitorReceiver handles these actions.
        context.sendBroadcast(intent);
    }

    public static void removeAllMessage()
    {
        // Clears only pending messages with codes 0 and 2.
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
    }
}
