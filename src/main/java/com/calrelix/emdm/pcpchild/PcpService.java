package com.calrelix.emdm.pcpchild;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.calrelix.common.EventReconnectPush;
import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.common.utils.LogUtil;
import com.calrelix.emdm.http.control.MdmTransaction;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcp.bean.AppListBean;
import com.calrelix.emdm.pcp.bean.Bean;
import com.calrelix.emdm.pcpchild.business.BusinessPushStatus;
import com.calrelix.emdm.pcpchild.classtime.ClassStateChangeReceiver;
import com.calrelix.emdm.pcpchild.classtime.Utils;
import com.calrelix.emdm.pcpchild.log.FileUtil;
import com.calrelix.emdm.pcpchild.monitor.AppMonitor;
import com.calrelix.emdm.pcpchild.monitor.IncomingCallMonitor;
import com.calrelix.emdm.pcpchild.monitor.PcpMonitor;
import com.calrelix.emdm.pcpchild.monitor.PcpPolicyInformer;
import com.calrelix.emdm.pcpchild.utility.UtilKillProcess;
import com.calrelix.emdm.pcpchild.version.VersionUpdateManagerForBaidu;
import com.calrelix.emdm.pcpchild.version.VersionUpdateUtil;
import com.calrelix.emdm.pcpchild.version.VersionUpload;
import com.calrelix.emdm.timemanager.ConstantTimeManage;
import com.calrelix.emdm.timemanager.business.BusinessTimeManager;
import com.calrelix.emdm.timemanager.event.EventLock;
import com.calrelix.emdm.timemanager.event.EventLockNotification;
import com.calrelix.emdm.timemanager.event.EventUnLock;
import com.calrelix.http.result.TransResult;
import com.calrelix.lbs.LBSManager;
import com.calrelix.pekallandroidutility.DeviceManager.DeviceManagerState;
import com.calrelix.pekallandroidutility.accessibility.AccessibilityConnectStateChangedEvent;
import com.calrelix.pekallandroidutility.utility.ButtonImitate;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.calrelix.pekallandroidutility.utility.CommonWindowUtil;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;
import com.calrelix.plist.beans.CommandStatusMsg;
import com.gartavik.mobilecontrolsdk.business.BusinessLockToApp;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.LinkedList;
import java.util.List;


/**
 * Runs the child-side monitoring while started with ACTION_SERVICE_BEGIN and tears it down on
 * ACTION_SERVICE_STOP. onBind returns null, so the service is only started, never bound.
 */
public class PcpService extends Service implements PcpUploadCallback, CloseSystemDialogReceiver.OnCloseSystemDialogCallback {

    private static final String TAG = "[PCPChild]PcpService";

    private static final int MSG_BLOCK_UI = 1;
    private static final int MSG_CLEAR_AND_STOP_SERVICE = 10;
    private static final int MSG_INFORM_APP_MONITOR = 8;
    private static final int MSG_INFORM_TIMETABLE_MONITOR = 9;

    public static final String ACTION_SERVICE_BEGIN = "com.calrelix.pcpchild.START_SERVICE";
    public static final String ACTION_SERVICE_STOP = "com.calrelix.pcpchild.STOP_SERVICE";
    public static final boolean IS_FORCE_WAKE_LOCK = false;


    private PowerManager.WakeLock wakeLock;
    /**
     * Set only by the BEGIN path and cleared only by STOP. It keeps a repeated BEGIN from
     * initialising twice, and BLOCK_APP is ignored while it is false.
     */
    volatile boolean mIsServiceStarted;
    private ClassStateChangeReceiver mClassStateChangeReceiver;
    private PcpUploadManager mUploadManager;
    private CloseSystemDialogReceiver mCloseSystemDialogReceiver;
    /**
     * Created on the first BEGIN and nulled on STOP, so there is at most one monitor thread per
     * start.
     */
    AppWhiteListMonitorThread mAppWhiteListMonitorThread = null;

    private static final long TIME_DELAY_CLEAR_DATA = 3 * 1000;
    private List<PcpMonitor> mMonitorList = new LinkedList<PcpMonitor>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileUtil.WriteLog("service create", "serverTimeRange");
        EventBus.getDefault().register(this);
        mUploadManager = PcpUploadManager.getInstance(this);
        mClassStateChangeReceiver = new ClassStateChangeReceiver();
        mClassStateChangeReceiver.register(this);
        mCloseSystemDialogReceiver = new CloseSystemDialogReceiver();
        mCloseSystemDialogReceiver.register(this, this);
        initMonitors();
        // 10 is the stage switchMode uses for ON_CLASS, so a service created during class starts
        // in the locked state.
        if(StageUtil.getCurrStage(this) == StageUtil.STAGE_IN_CLASS) {
            BusinessTimeManager.getInstance().setLockStatue(true);
        }
    }

    private void blockUI() {
        log("blockUI().");
        // On YunOS the ArbitratorActivity component is enabled before it is launched. The return
        // skips the home-button path.
        if(RomTypeUtil.isYunOs()){
            Utility.setComponentEnabled(PcpService.this, ArbitratorActivity.class.getName(), true, false);
            Intent intent = new Intent();
            intent.setClass(PcpService.this, ArbitratorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        // When this app's launcher is the default, a simulated home press is enough; otherwise
        // ArbitratorActivity is brought to the front instead.
        if (CommonIntent.isMyLauncherDefaultValid()) {
            ButtonImitate.imitateHomeButton();
        } else {
            Intent intent = new Intent();
            intent.setClass(PcpService.this, ArbitratorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    /**
     * mHandler is null afterwards. STOP clears mIsServiceStarted before calling this, so BLOCK_APP
     * can no longer reach the handler.
     */
    private void clearHandler() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
    private void clearData() {
        Utility.clearData(this);
    }

    /**
     * Which monitors exist depends on the feature flags at creation time. stopMonitors empties the
     * list, and only onCreate fills it.
     */
    private void initMonitors() {
        mMonitorList.clear();
        if (Utility.isAppEnabled()) {
            mMonitorList.add(AppMonitor.obtain(this, this));
        }
        if (Utility.isIncomingCallEnabled()) {
            mMonitorList.add(IncomingCallMonitor.obtain(this));
        }
    }

    /**
     * Runs on a BEGIN that arrives while already started. It re-checks the location permission and
     * the LBS state without rebuilding anything.
     */
    private void ensure() {

        PermissionMonitor.getInstance(getApplicationContext()).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        LBSManager.getInstance(getApplicationContext()).ensure();
    }

    private void startMonitors() {
        Log.d(TAG, "startMonitors.... ");
        for (PcpMonitor monitor : mMonitorList) {
            monitor.start();
        }
        LBSManager.getInstance(getApplicationContext()).start();
    }

    private void stopMonitors() {
        Log.d(TAG, "stopMonitors.... ");
        for (PcpMonitor monitor : mMonitorList) {
            monitor.stop();
        }
        mMonitorList.clear();
        LBSManager.getInstance(getApplicationContext()).stop();
    }

    /**
     * Only the first PcpPolicyInformer whose getType equals type is informed. Returns false when
     * no monitor matches, including when the list is empty.
     */
    private boolean informMonitor(int type, int arg, Object data) {
        boolean result = false;
        for(PcpMonitor monitor: mMonitorList) {
            if (monitor instanceof PcpPolicyInformer) {
                if (type == monitor.getType()) {
                    ((PcpPolicyInformer) monitor).inform(type, arg, data);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand().");
        // With START_STICKY the system may restart the service with a null intent. That case is
        // only logged and changes no state.
        int result = START_STICKY;
        if (null == intent) {
            log("intent is null.");
        } else {
            String action = intent.getAction();
            log("Action: " + action);
            if ("com.calrelix.pcpchild.BLOCK_APP".equals(action) && mIsServiceStarted) {
                // An uptime of 0 is already past, so the message is delivered as soon as possible
                // on the handler's thread, where blockUI runs.
                mHandler.sendEmptyMessageAtTime(MSG_BLOCK_UI, 0);

                final String appname = intent.getStringExtra("appname");
                final boolean isToast = intent.getBooleanExtra("isToast", false);
                // The toast is shown only when the sender sets isToast; it defaults to false.
                if (isToast) {
                    final String message = getString(R.string.app_forbidden, appname);
                    Toast.makeText(PcpService.this, message, Toast.LENGTH_SHORT).show();
                }


            } else if (ACTION_SERVICE_BEGIN.equals(action)) {
                // Set on every BEGIN, including repeats while already started.
                Utility.setNeedLockDevice(true);
                if (!mIsServiceStarted) {
                    mIsServiceStarted = true;
                    mUploadManager.init();
                    MessagePrompter.getInstance().init();
                    acquireWakeLock();
                    startMonitors();
                    // The null check prevents a second monitor thread if one survived.
                    if (null == mAppWhiteListMonitorThread) {
                        mAppWhiteListMonitorThread = new AppWhiteListMonitorThread(this);
                        mAppWhiteListMonitorThread.startMonitor();
                    }
                    initPolicyDeployReceiver();
                    BusinessTimeManager.getInstance().startCheckLock();
                    VersionUpload.uploadVersionInfo(this);
                    checkIn();
                    // The accessibility prompt is scheduled only once registration has finished.
                    if(StageUtil.isRegisterFinishFromStage(this)){
                        checkPcpAccessibility();
                    }
                } else {
                    ensure();
                }

            } else if (ACTION_SERVICE_STOP.equals(action)) {
                // A STOP while not started changes nothing but still returns START_NOT_STICKY.
                if (mIsServiceStarted) {
                    mIsServiceStarted = false;
                    if (null != mAppWhiteListMonitorThread) {
                        mAppWhiteListMonitorThread.stopMonitor();
                        mAppWhiteListMonitorThread = null;
                    }
                    cancelPolicyDeployReceiver();
                    stopMonitors();
                    mUploadManager.release();
                    // onUpload and ACTION_UPLOAD_NEW_TASK both check for null, so uploads after
                    // STOP are dropped.
                    mUploadManager = null;
                    BusinessTimeManager.getInstance().stopCheckLock();
                    Utility.setBrowserEnable(this,false);
                    Utility.setSettingEnable(this,false);
                    clearHandler();
                    MessagePrompter.getInstance().release();
                    // stopSelf leads to onDestroy, which in stage 20 may start the service again
                    // with BEGIN.
                    stopSelf();
                    releaseWakeLock();
                }
                // START_NOT_STICKY keeps the system from recreating the service after an explicit
                // stop.
                result = START_NOT_STICKY;
            } else if ("com.calrelix.mdm.action.cleardefaultlauncher".equals(action)) {
                // The monitor could not make this app the default home; the setup screen asks the child.
                startActivity(new Intent(this, RegisterLauncherActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if ("com.calrelix.pcpchild.APP_PACKAGE_CHANGED".equals(action)){
                final int uploadId = intent.getIntExtra("extra:app_upload_change_id",
                        -1);
                AppListBean appListBean = WhiteAppListManager.getInstance().getUploadAppListBean(uploadId);
                if(appListBean != null) {
                    informMonitor(MSG_INFORM_APP_MONITOR, 0, appListBean);
                }

            } else if("com.calrelix.pcpchild.ACTION_UPLOAD_NEW_TASK".equals(action)){
                // Tasks that arrive before BEGIN or after STOP are discarded.
                if (mIsServiceStarted && null != mUploadManager) {
                    Bean bean = (Bean)intent.getSerializableExtra("extra:upload_task");
                    mUploadManager.addTask(bean);


                }
            }
        }


        return result;
    }

    /**
     * Built in a field initialiser, so the handler binds to the looper of the thread creating the
     * service and handles messages there.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage(): " + msg.what);
            switch (msg.what){
                case MSG_BLOCK_UI:
                    log("About to block UI.");
                    blockUI();
                    break;

                case MSG_INFORM_APP_MONITOR:
                    informMonitor(msg.what, msg.arg1, msg.obj);
                    break;

                case MSG_INFORM_TIMETABLE_MONITOR:
                    // Uses type 1 rather than msg.what, so only a monitor whose getType is 1
                    // receives it.
                    informMonitor(1, 0, null);
                    break;

                default:
                    log("Unhandled message.");
                    break;
            }
        }
    };

    /**
     * Gets the check-in's answer: whether the server answered is the push status.
     */
    private final Handler mCheckInHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean answered = ((TransResult) msg.obj).getResultObj().getResultCode() == 0;
            BusinessPushStatus.setPushStatus(answered ? BusinessPushStatus.PUSH_CONNECTED : BusinessPushStatus.PUSH_UNCONNECTED);
        }
    };

    /**
     * Checks in with the MDM server, which answers with the policies queued for this phone.
     */
    private void checkIn() {
        MdmTransaction.checkIn(mCheckInHandler, new CommandStatusMsg(null, "Idle"));
    }

    PolicyDeployReceiver mPolicyDeployReceiver = null;
    LocalBroadcastManager mBroadcastManager = null;
    private void initPolicyDeployReceiver(){
        mPolicyDeployReceiver = new PolicyDeployReceiver();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered with LocalBroadcastManager, so only broadcasts of this action sent inside
        // this process reach the receiver.
        mBroadcastManager.registerReceiver(mPolicyDeployReceiver, new IntentFilter("com.calrelix.emdm.pcpchild.POLICY_DEPLOY"));
        FileUtil.WriteLog("initPolicyDeployReceiver", "serverTimeRange");
    }
    private void cancelPolicyDeployReceiver(){
        // Called only on the STOP path while started, which means BEGIN has already registered the
        // receiver.
        mBroadcastManager.unregisterReceiver(mPolicyDeployReceiver);
        FileUtil.WriteLog("cancelPolicyDeployReceiver", "serverTimeRange");
    }

    @Override
    public void onUpload(Bean bean) {
        if (null != mUploadManager) {
            mUploadManager.addTask(bean);
        }
    }

    private static void log(String str) {
        Log.d(TAG, str);
    }

    private void acquireWakeLock() {
    }

    private void releaseWakeLock() {
    }

    private void checkPcpAccessibility(){
        // Fires 60 * 1000 = 60000 ms later. Registration is checked again at run time because it
        // may have changed during the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(StageUtil.isRegisterFinishFromStage(PcpService.this) && Configuration.hasRegistered()){
                    CommonWindowUtil.checkAndShowOpenAccessibilityDialog();
                }
            }
        }, 60 * 1000);
    }

    @Override
    public void onCloseSystemDialog(CloseSystemDialogReceiver.OnCloseSystemDialogCallback.CloseType closeType) {
        // Only closing the recent-apps screen is answered with a system-wide close-dialogs
        // broadcast.
        if (closeType == CloseSystemDialogReceiver.OnCloseSystemDialogCallback.CloseType.TYPE_RECENT_APP){
            Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(close);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mClassStateChangeReceiver.unregister(this);
        mCloseSystemDialogReceiver.unregister(this);
        // In stage 20, unless device admin needs reactivating, the service asks to be started
        // again with BEGIN. The log line and wake-lock release run only in the else branch.
        if(StageUtil.getCurrStage(this) == StageUtil.STAGE_NORMAL && !DeviceManagerState.needReactiveAdminManager(this)){
            LogUtil.log(TAG,"onDestory restart ");
            startService(new Intent(this,PcpService.class).setAction(PcpService.ACTION_SERVICE_BEGIN));
        } else{
            FileUtil.WriteLog("service destroy", "serverTimeRange");
            releaseWakeLock();
        }

    }

    /**
     * ON_CLASS maps to stage 10 and AFTER_CLASS to stage 20; any other state returns without
     * action. A failed launch is caught and only printed.
     */
    private void switchMode(ConstantTimeManage.State state) {
        Log.w(TAG, "onClassTimeStateChange:" + state);
        final int stage;
        if (state == ConstantTimeManage.State.ON_CLASS) {
            stage = StageUtil.STAGE_IN_CLASS;
        } else if (state == ConstantTimeManage.State.AFTER_CLASS) {
            stage = StageUtil.STAGE_NORMAL;
        } else {
            return;
        }
        if (Utility.Apps.needToSwitch(this, stage)) {
            Intent intent = new Intent();
            intent.setClass(this, ArbitratorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onEventLock(EventLock event){
        // Lock-to-app is disabled before the mode switch. The current time range is then stored
        // for the class-time logic.
        BusinessLockToApp.setEnabled(false);
        switchMode(ConstantTimeManage.State.ON_CLASS);
        Utils.setClassTimeRange(BusinessTimeManager.getInstance().getCurrentRange());
    }

    @Subscribe
    public void onEventUnLock(EventUnLock event){
        switchMode(ConstantTimeManage.State.AFTER_CLASS);

        // Installs only when the event requests it and getUpdatePlate returns 3.
        if(event.isNeedInstallNewVersion()){
            if(VersionUpdateUtil.getUpdatePlate() == VersionUpdateUtil.PLATE_BAIDU){
                VersionUpdateManagerForBaidu.getInstance(this).startInstall();
            }
        }
        UtilKillProcess.getInstance().resetAllEnable();
    }

    @Subscribe
    public void onEventLockNotify(EventLockNotification event){
        log("还有两分钟就会锁屏");
        String notifyTxt = getString(R.string.will_lock_screen_notify_message,event.getBeginLockTime());
        NotificationManager notficeManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder  = new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(UtilBuildVariant.getAppIcon())
                .setContentTitle(UtilBuildVariant.getAppName())
                .setContentText(notifyTxt)
                .setTicker(notifyTxt)
                .setContentIntent(null).getNotification();
        // With FLAG_AUTO_CANCEL a tap dismisses the notification. Fixed id 1 means a newer warning
        // replaces an older one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notficeManager.notify(1,notification);
    }

    /**
     * Posted when the phone is unlocked; checks in again while the service is started.
     */
    @Subscribe
    public void onEventReconnectPush(EventReconnectPush event) {
        if (mIsServiceStarted) {
            checkIn();
        }
    }

    @Subscribe
    public void onAccessibilityConnectStateChangedEvent(AccessibilityConnectStateChangedEvent event){
        sendBroadcast(new Intent("com.calrelix.mdm.action.ACTION_UPDATE_ACCESSIBILITY_STATUS"));
    }
}
