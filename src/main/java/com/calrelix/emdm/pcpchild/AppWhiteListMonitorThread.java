/*
 * A background thread that keeps the foreground app within the whitelist for the current stage.
 * About once a second, it reads the top activity. When that activity is neither whitelisted nor a
 * custom settings screen, it stops and disables the app and tells PcpService. Top-activity events
 * from accessibility do the same check on the EventBus side. Each pass also re-checks disabled
 * apps and the default launcher. Screen-off pauses the loop and screen-on resumes it through
 * mLocker. startMonitor begins the loop and stopMonitor ends it.
 */
package com.calrelix.emdm.pcpchild;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.calrelix.common.EventReconnectPush;
import com.calrelix.common.config.ConfigSetLauncher;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.browser.business.Business;
import com.calrelix.emdm.pcpchild.business.BusinessSetLauncher;
import com.calrelix.emdm.pcpchild.utility.UtilKillProcess;
import com.calrelix.pekallandroidutility.accessibility.AccessibilityTopActivityPackageNameEvent;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.gartavik.mobilecontrolsdk.business.BusinessLauncher;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class AppWhiteListMonitorThread extends Thread {
    private static final String TAG = AppWhiteListMonitorThread.class.getSimpleName();

    /**
     * Poll period in milliseconds when no accessibility event arrived in the last 10 seconds.
     */
    private static final int DEFAULT_SLEEP_INTERVAL = 1000;
    /**
     * Longer poll period used while accessibility events are arriving, because those events
     * already do the check.
     */
    private static final int LONG_SLEEP_INTERVAL = 6000;

    //context
    private Context mContext;

    //flags
    private volatile boolean mIsPausing, mIsRunning;

    //top activity list
    private WhiteAppListManager mWhiteAppListManager;

    //broadcast to listen to the command of the screen on/off
    private InnerReceiver mReceiver;
    /**
     * The monitor that resumeMonitor notifies and the paused loop waits on.
     */
    private final Object mLocker = new Object();
    /**
     * elapsedRealtime of the last accessibility event. At 0, the 10-second window never holds, so
     * the short interval is used.
     */
    private long mAccessibilityEventTime = 0;

    private BusinessSetLauncher businessSetLauncher;
    private Business mBrowserBusiness;

    public AppWhiteListMonitorThread(Context pContext) {
        mContext = pContext;
        this.setName("monitor");
        mWhiteAppListManager = WhiteAppListManager.getInstance();
        mReceiver = new InnerReceiver();

        // Created once here and reused on every pass of the loop.
        businessSetLauncher = new BusinessSetLauncher(pContext);

        mBrowserBusiness = new Business();
    }

    public void startMonitor() {
        if (!mIsRunning) {
            // The flag is set before start(), so the loop condition already holds when run begins.
            mIsRunning = true;
            start(); //start the thread
            mReceiver.register(mContext); //register broadcast
            registerAccessibilityObserverTopActivityPackageName(); // register top activity package name
        }
    }

    /**
     * Clearing the flags lets the loop exit at its next check. The interrupt wakes a thread
     * blocked in sleep or wait, and both catch blocks then break out.
     */
    public void stopMonitor() {
        unregisterAccessibilityObserverTopActivityPackageName();
        resetAndUnregister();
        interrupt();

    }

    /**
     * This only sets the flag. The thread finishes its current pass and then blocks at the pause
     * check.
     */
    void pauseMonitor() {
        mIsPausing = true;
        Log.i(TAG, "pause ...");
    }

    /**
     * The flag is cleared under the lock before notifyAll, so the waiting loop re-checks it and
     * leaves.
     */
    void resumeMonitor() {
        Log.i(TAG, "resume ...");
        synchronized (mLocker) {
            mIsPausing = false;
            mLocker.notifyAll();
        }
    }

    /**
     * Asks PcpService to react to the blocked app. Polling passes pIsToast as true, and the
     * accessibility path passes it as false.
     */
    private void informService(String pAppName, boolean pIsToast) {
        Intent lIntent = new Intent(mContext, PcpService.class).setAction(
                "com.calrelix.pcpchild.BLOCK_APP");
        lIntent.putExtra("appname", pAppName);
        lIntent.putExtra("isToast", pIsToast);

        mContext.startService(lIntent);
    }

    /**
     * Returns null when the package is not installed, after printing the exception.
     */
    private static String getProgramNameByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        String name = null;

        try {
            name = pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA)).toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    @Override
    public void run() {
        // Lowered priority, so polling does not compete with the foreground app.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (mIsRunning) {
            //
            //monitoring the top activity
            //
            ComponentName lTopActivityComponentName = mWhiteAppListManager.getCurrentTopActivity();

            //
            //禁用不在白名单内的应用
            //
            if (lTopActivityComponentName != null) {
                // Every observed top activity's short class name is passed to the browser
                // business, including allowed ones.
                mBrowserBusiness.addBrowserStatus(lTopActivityComponentName.getShortClassName());

                //current top activty not in the white list
                if (!mWhiteAppListManager.isCurrentAcitivtyInWhiteAppList(StageUtil.getCurrStage(mContext), lTopActivityComponentName)
                        && !Utility.isExistCustomSettingActivityName(lTopActivityComponentName.getClassName())) {

                    //stop the app
                    String lAppName = getProgramNameByPackageName(mContext, lTopActivityComponentName.getPackageName());
                    // The label is read before the app is stopped and disabled, so the service
                    // gets its display name, or null.
                    killProcessByPackageName(lTopActivityComponentName.getPackageName());
                    //inform
                    informService(lAppName, true);
                }
            }

            //确保禁用的应用,一直是disable的状态
            UtilKillProcess.getInstance().checkAppStatus();

            //check if sdk is default launcher manager
            {
                // isSend records that a clear-default-launcher request was already sent. It is
                // reset once this launcher is default again, so a later loss sends one new
                // request.
                SharedPreferences sp = mContext.getSharedPreferences("strengthenManagement", Context.MODE_PRIVATE);
                boolean isSend = sp.getBoolean("isSend", false);
                if (CommonIntent.isMyLauncherDefaultValid() && isSend) {
                    sp.edit().putBoolean("isSend", false).apply();
                }
                // Short-circuiting means setDefaultLauncher is tried only when the app is not
                // default and no request is pending. The service is started only if that attempt
                // fails and the default is still not ours.
                if (!CommonIntent.isMyLauncherDefaultValid() && !isSend
                        && !BusinessLauncher.setDefaultLauncher()
                        && !CommonIntent.isMyLauncherDefaultValid()
                        && CommonIntent.isNeedSetDefaultLauncher()
                        && ConfigSetLauncher.getIsAbortLauncher()) {
                    Intent intent = new Intent("com.calrelix.mdm.action.cleardefaultlauncher").setPackage(mContext.getPackageName());
                    mContext.startService(intent);
                    sp.edit().putBoolean("isSend", true).apply();
                }
            }


            //wait until resumed
            if (mIsPausing) {
                // Waits under the lock while the flag is set, until resumeMonitor clears it or an
                // interrupt ends the thread.
                synchronized (mLocker) {
                    Log.i(TAG, "be paused ...");
                    try {
                        while (mIsPausing) {
                            mLocker.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during the pause ends the thread.
                        break;
                    }
                }
                Log.i(TAG, "be resumed ...");
                // After resuming, a fresh pass starts at once, with no sleep.
                continue;
            }

            try {
                // For example, an event 3 seconds ago gives a 6000 ms sleep, while none in 10
                // seconds gives 1000 ms.
                if (SystemClock.elapsedRealtime() - mAccessibilityEventTime < 10 * 1000) {
                    Thread.sleep(LONG_SLEEP_INTERVAL);
                } else {
                    Thread.sleep(DEFAULT_SLEEP_INTERVAL);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while sleeping also ends the loop.
                break;
            }
        }
    }

    private void resetAndUnregister() {
        mIsPausing = false;
        mIsRunning = false;
        mReceiver.unregister(mContext);
    }

    /**
     * Screen off pauses polling and screen on resumes it. User present posts EventReconnectPush.
     */
    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    pauseMonitor();

                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    resumeMonitor();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    //发送相关状态数据
                    EventBus.getDefault().post(new EventReconnectPush());
                }
            }
        }

        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(this, filter);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

    }

    private void registerAccessibilityObserverTopActivityPackageName() {
        EventBus.getDefault().register(this);
    }

    private void unregisterAccessibilityObserverTopActivityPackageName() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus by default calls this on the posting thread, not the monitor thread.
     */
    @Subscribe
    public void onAccessibilityTopActivityPackageNameEvent(AccessibilityTopActivityPackageNameEvent pEvent) {
        //如果收到这个事件,说明存在Accessibility服务
        mAccessibilityEventTime = SystemClock.elapsedRealtime();

        if (TextUtils.isEmpty(pEvent.getClassName())) {
            return;
        }

        String className = pEvent.getClassName().toString();
        // Events from this app's own package are never blocked.
        if (mContext.getPackageName().equals(pEvent.getPkgName())) {
            return;
        }

        Log.w("monitor_dbg", "event pkg = " + pEvent.getPkgName() + "; className = " + className);

        ComponentName compname = new ComponentName(pEvent.getPkgName(), className);
        // The same whitelist and settings-screen checks as the polling loop. Here the service is
        // told not to toast.
        if (compname != null && !mWhiteAppListManager.isCurrentAcitivtyInWhiteAppList(StageUtil.getCurrStage(mContext), compname)
                && !Utility.isExistCustomSettingActivityName(compname.getClassName())) {

            //stop the app
            String lAppName = getProgramNameByPackageName(mContext, compname.getPackageName());
            killProcessByPackageName(compname.getPackageName());
            //inform
            informService(lAppName, false);
        }
    }

    /**
     * 通过包名停止并禁用应用
     */
    private void killProcessByPackageName(String pPackageName) {
        // The app is disabled as well as stopped. checkAppStatus in the loop then keeps disabled
        // apps disabled.
        UtilKillProcess.getInstance().stopAppAndDisable(pPackageName);
    }
}
