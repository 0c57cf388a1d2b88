/*
 * Guides the user through making this app the default home launcher, then hands off to the next
 * registration stage. Each onResume clears pending work and then updateUI picks one of three
 * states. In the first, registration is already done and finishRegister runs. In the second,
 * another launcher's default must be cleared from its app details page, with a tip service shown
 * over it. In the third, the app waits for a button press that opens the system home chooser or a
 * guide dialog. A main-thread Handler sequences the delayed steps: it polls every 250 ms until the
 * chooser's ResolverActivity is on top, then starts the chooser tip service 400 ms later.
 */
package com.calrelix.emdm.pcpchild;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.ConfigSetLauncher;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.version.VersionActivity;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.accessibility.Launcher.LauncherSetCheck;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;
import com.calrelix.pekallandroidutility.utility.CommonDeviceInfoPlus;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.gartavik.mobilecontrolsdk.business.BusinessLauncher;

import java.util.List;

/**
 * Serves as the listener for both the screen's buttons and the retry dialog's buttons; the two
 * onClick overloads are told apart by their parameter types.
 */
public class RegisterLauncherActivity2 extends VersionActivity implements
        View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = RegisterLauncherActivity2.class.getSimpleName();
    /**
     * Because DBG is true, log() always writes to the debug log.
     */
    private static final boolean DBG = true;

    /**
     * Message codes dispatched by mHandler in onCreate.
     */
    private static final int MSG_SET_DEFAULT_LAUNCHER = 1024;
    private static final int MSG_SHOW_CHOOSE_TIP = 1025;
    private static final int MSG_DELAY_SET_ENABLED = 1026;
    private static final int MSG_LOOP_CHECK_CHOOSER_SHOW = 1027;
    private static final int MSG_SHOW_CLEAR_DEFAULT_TIP = 1028;
    private static final int MSG_GO_TO_LUANCHER= 1030;

    /**
     * Delays in milliseconds for the handler messages.
     */
    private static final int SHOW_TIP_DELAY = 400;
    private static final int LOOP_CHECK_CHOOSER_SHOW_INTERVAL = 250;
    private static final int SET_ENABLED_DELAY = 800;

    Button mRegisterButton=null;
    private Handler mHandler;
    private ActivityManager mActivityManager;

    /**
     * Settings screens that show preferred apps; checkDevice probes mPreferedListIntent2, and if
     * it resolves it becomes mCurrentIntent, which is passed to the guide dialog.
     */
    private final Intent mPreferedListIntent = new Intent(Intent.ACTION_MAIN)
            .setClassName("com.android.settings","com.android.settings.applications.PreferredListSettings");
    private final Intent mPreferedListIntent2 = new Intent(Intent.ACTION_MAIN)
            .setClassName("com.android.settings","com.android.settings.Settings$PreferredListSettingsActivity");
    private final Intent mPreferedListIntent3 = new Intent(Intent.ACTION_MAIN)
            .setClassName("zte.com.cn.HomeSelector","zte.com.cn.HomeSelector.HomeSelectorActivity");
    /**
     * Stays null when the probed settings screen does not resolve on this device, and the guide
     * dialog then receives a null "ACTION" argument.
     */
    private Intent mCurrentIntent;

    /**
     * Chooses, in registerLauncher, between the guide dialog and opening the home chooser
     * directly.
     */
    private boolean mIsNeedLaunchGifAnimation;
    /**
     * Set by updateUI when another launcher's default must be cleared first; it switches the
     * register button to the clear-default path.
     */
    private boolean mIsNeedLaunchClearDefaultPage;
    /**
     * Package of the current default launcher, saved so showClearDefaultTip can pass it to the tip
     * service after its delay.
     */
    private String mDefaultHomePkgName;

    private AlertDialog mDialog;
    private Button mOpenAutoRegisterBtn;
    /**
     * Read from the launching intent in checkIntent and consumed once in onResume.
     */
    private boolean mIsNeedShowRetryDialog;
    /**
     * Set when the user aborts in the retry dialog; it suppresses the broadcast in the next onStop
     * and is cleared there.
     */
    private boolean mIsUserCancelRegister;
    /**
     * True while the user has been sent to accessibility settings, so leaving for that screen does
     * not trigger the onStop broadcast.
     */
    private boolean mIsOpenAccessibility = false;

    /**
     * Set once finishRegister runs, after which the register button ignores clicks.
     */
    private boolean mIsDisableEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_launcher2);
        log("onCreate()");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.register_launcher_action_bar);

        mRegisterButton = (Button) findViewById(R.id.btn_register_set);
        mRegisterButton.setOnClickListener(this);

        mOpenAutoRegisterBtn = (Button) findViewById(R.id.btn_open_auto_register);
        mOpenAutoRegisterBtn.setOnClickListener(this);

        // Closes this screen when the erase-selection action is broadcast; onDestroy unregisters
        // the receiver.
        IntentFilter filter = new IntentFilter("com.calrelix.mdm.action.SELECT_ERASE");
        registerReceiver(mDeleteReceiver, filter);

        // Created on the main thread without a Looper argument, so it is bound to the main looper
        // and every message runs on the UI thread.
        mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_CHOOSE_TIP:
                        showChooserTip();
                        break;
                    case MSG_DELAY_SET_ENABLED:
                        setLauncherEnabled(true);
                        break;
                    case MSG_SET_DEFAULT_LAUNCHER:
                        showLauncherChooser();
                        break;
                    // Polls until the chooser is on top. For example, if the chooser appears after
                    // 600 ms, the checks at 250 and 500 ms fail, the check at 750 ms succeeds, and
                    // the tip starts at about 1150 ms.
                    case MSG_LOOP_CHECK_CHOOSER_SHOW:
                        if (isChooserShow()) {
                            mHandler.sendEmptyMessageDelayed(MSG_SHOW_CHOOSE_TIP, SHOW_TIP_DELAY);
                        } else {
                            loopCheckChooserShow();
                        }
                        break;

                    case MSG_SHOW_CLEAR_DEFAULT_TIP:
                        showClearDefaultTip();
                        break;

                    // Removes the accessibility tip overlays before jumping to the launcher.
                    case MSG_GO_TO_LUANCHER:
                        Intent serviceIntent = new Intent(UtilApplication.getUtilApplication(),
                                AccessibilityTipsServer.class).setAction("action.remove_all_views");
                        UtilApplication.getUtilApplication().startService(serviceIntent);
                        Utility.gotoLauncher(RegisterLauncherActivity2.this);
                        break;
                }
            }
        };

        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // checkDevice must run before the first click so registerLauncher takes the right path;
        // checkIntent records whether onResume should show the retry dialog.
        checkDevice();
        checkIntent(getIntent());
    }

    private void setLauncherEnabled(boolean enabled) {
        Utility.setComponentEnabled(this, ArbitratorActivity.class.getName(), enabled, false);
    }

    /**
     * Looks only at the top task and compares its top activity with the framework
     * ResolverActivity; it returns false when the task list is null or empty.
     */
    private boolean isChooserShow() {
        boolean result = false;
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName cn = runningTaskInfos.get(0).topActivity;
            if (cn.getClassName().equals("com.android.internal.app.ResolverActivity")) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume().");
        dismissClearDefaultTip();
        // Drops every pending message and stops the chooser tip, so a returning user starts clean
        // before updateUI re-evaluates the state.
        reset();
        updateUI();

        if (mIsNeedShowRetryDialog) {
            showRetryDialog();
        }
        // Cleared after use, so a later resume without a new intent does not show the dialog
        // again.
        mIsNeedShowRetryDialog = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDeleteReceiver);
        Log.e(TAG, "onDestroy");
        dismissChooserTip();
        dismissRetryDialog();
        // Removes any queued messages so none of them run after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks, by broadcast, for the default launcher to be set again when the screen stops
        // before this app is the default. It is skipped when the stop came from one of this
        // screen's own flows (abort, guide dialog mode, the clear-default page, accessibility
        // settings), on custom mobile builds, or when the abort flag is false. reset() also
        // cancels a pending MSG_GO_TO_LUANCHER.
        reset();
        Log.e(TAG, "onStop");
        if (!CommonIntent.isMyLauncherDefaultValid() && !mIsUserCancelRegister && (!mIsNeedLaunchGifAnimation)
                && !mIsNeedLaunchClearDefaultPage && !mIsOpenAccessibility && CommonIntent.isNeedSetDefaultLauncher()
                && (!UtilBuildVariant.isCustomMobile()) && ConfigSetLauncher.getIsAbortLauncher()) {
            sendBroadcast(new Intent("pcp.action.SET_DEFAULT_LAUNCHER"));
        }
        // The abort suppresses only one broadcast.
        mIsUserCancelRegister = false;
    }

    private void checkDevice() {
        mCurrentIntent = null;
        // Takes the first candidate screen that the package manager resolves.
        for (final Intent intent : new Intent[] { mPreferedListIntent2}) {
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null) {
                mCurrentIntent = intent;
                break;
            }
        }
        mIsNeedLaunchGifAnimation = mCurrentIntent != null;
        mIsNeedLaunchGifAnimation = LauncherSetCheck.isSpecialSetLauncherMode();
    }


    private void updateUI() {

        // The flag and button text are reset on every update, so a state change since the last
        // resume is reflected.
        mIsNeedLaunchClearDefaultPage = false;
        mRegisterButton.setText(R.string.register_step3_set);
        BusinessLauncher.setDefaultLauncher();
        // Registration counts as done when this app is the default, when no default is needed, or
        // when the abort flag is false. Aborting in the retry dialog sets the flag to false, so
        // the next resume finishes registration.
        boolean registerDone = CommonIntent.isMyLauncherDefaultValid() || !CommonIntent.isNeedSetDefaultLauncher()
                || !ConfigSetLauncher.getIsAbortLauncher();

        // The observer is registered on every update and removed only once registration is done.
        BusinessAccessibility.getInstance().registerClearDefaultLauncherObserver();
        if (registerDone) {
            BusinessAccessibility.getInstance().removeClearDefaultLauncherObserver();
            finishRegister();
        } else if (!CommonIntent.isMyLauncherDefaultValid() && CommonIntent.isNeedClearDefaultLauncher()
                && CommonIntent.isNeedSetDefaultLauncher()) {
            mIsNeedLaunchClearDefaultPage = true;
            mRegisterButton.setText(R.string.clear_default);
        } else {
            // ArbitratorActivity stays disabled while waiting. showLauncherChooser(),
            // launchGifTip() and the retry dialog's abort enable it right before they run.
            setLauncherEnabled(false);
        }

        // The auto-register button appears only when the accessibility service is off and the SDK
        // is Jelly Bean or newer.
        if (!CommonAccessibilty.isAccessibilityEnable(this) && checkIsOpenAutoRegister()) {
            mOpenAutoRegisterBtn.setVisibility(View.VISIBLE);
        } else {
            mOpenAutoRegisterBtn.setVisibility(View.GONE);
        }

    }

    private void launchClearDefaultPage() {
        // The user clears defaults on the current default launcher's app details page. The tip is
        // started 400 ms later so it lands over that page, and the next onResume stops it.
        mDefaultHomePkgName = CommonIntent.getDefaultValidLauncherPackageName();

        Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        detailsIntent.setData(Uri.fromParts("package", mDefaultHomePkgName, null));
        startActivity(detailsIntent);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_CLEAR_DEFAULT_TIP, SHOW_TIP_DELAY);
    }

    private void showClearDefaultTip() {
        Intent intent = new Intent(this, ClearDefaultTipService.class).setAction("action.show_clear_default_tip");
        intent.putExtra("extra:clear_default_home_pkg_name", mDefaultHomePkgName);
        intent.putExtra("extra:clear_default_home_receiver", "RegisterLauncherActivity2");
        startService(intent);
    }

    private void dismissClearDefaultTip() {
       Intent intent = new Intent(this, ClearDefaultTipService.class);
        stopService(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_register_set:
                if (!mIsDisableEvent) {
                    mIsOpenAccessibility = false;
                    // What the button does follows the state updateUI last chose.
                    if (mIsNeedLaunchClearDefaultPage) {
                        launchClearDefaultPage();
                    } else {
                        registerLauncher();
                    }
                }
                break;
            case R.id.btn_open_auto_register:
                // Set before leaving so that onStop skips its broadcast while the user is in
                // accessibility settings.
                mIsOpenAccessibility = true;
                Toast.makeText(this, "请找到“" + BusinessAccessibility.getInstance().getAppName() + "”，" + "并且打开",
                        Toast.LENGTH_LONG).show();
                CommonAccessibilty.openAccessibilitySetting();
                CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(2);

                break;
            default:
                break;
        }

    }

    private void registerLauncher() {
        if (mIsNeedLaunchGifAnimation) {
           launchGifTip();
        } else {
            showLauncherChooser();
        }
    }

    /**
     * Enables ArbitratorActivity first, replaces any fragment already tagged "dialog", and shows
     * the guide dialog with mCurrentIntent as its "ACTION" argument.
     */
    private void launchGifTip() {
        setLauncherEnabled(true);
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // With the transaction on the back stack, Back pops the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new GuildPageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ACTION", mCurrentIntent);
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

    /**
     * Meizu devices get a plain home intent. Other devices target the framework ResolverActivity
     * directly and fall back to the plain home intent if that start throws. In every case polling
     * for the chooser starts afterwards.
     */
    private void showLauncherChooser() {
        setLauncherEnabled(true);
        if (DeviceUtils.getDeviceType() == DeviceUtils.DeviceType.TYPE_MEIZU) {
            Intent newIntent = new Intent(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(newIntent);
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setClassName("android", "com.android.internal.app.ResolverActivity");
            try {
                startActivity(homeIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Intent newIntent = new Intent(Intent.ACTION_MAIN);
                    newIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(newIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        loopCheckChooserShow();
    }

    private void loopCheckChooserShow() {
        // Removing first keeps at most one poll message queued, so repeated calls do not multiply
        // the polling.
        mHandler.removeMessages(MSG_LOOP_CHECK_CHOOSER_SHOW);
        mHandler.sendEmptyMessageDelayed(MSG_LOOP_CHECK_CHOOSER_SHOW , LOOP_CHECK_CHOOSER_SHOW_INTERVAL);
    }

    private void showChooserTip() {
        sendActionToChooserTip("action.show_chooser_tip");
    }

    private void dismissChooserTip() {
        // Also stops any chooser polling still pending.
        mHandler.removeMessages(MSG_LOOP_CHECK_CHOOSER_SHOW);
        Intent intent = new Intent(this,LauncherChooserTipService.class);
        stopService(intent);
    }


    private void sendActionToChooserTip(String action) {
        Intent intent = new Intent(this,LauncherChooserTipService.class).setAction(action);
        startService(intent);
    }

    /**
     * Blocks further clicks. When usage-access settings exist, it moves to stage 3, starts
     * ArbitratorActivity and finishes this screen. Otherwise it records the launcher stage and
     * goes to the launcher, immediately when the register state is 3 and after 3000 ms otherwise.
     */
    private void finishRegister() {
        log("About to finish register.");
        mIsDisableEvent = true;
        if (CommonIntent.isHasUsageAccessSettings()) {
            StageUtil.setStage(this, 3);
            Intent intent = new Intent(this, ArbitratorActivity.class);
            startActivity(intent);
            finish();
        } else {
            Utility.setStageLauncher(this);
            if (RegisterStateManager.getInstance(this).getRegisterState() != 3) {
                mHandler.sendEmptyMessageDelayed(MSG_GO_TO_LUANCHER, 3000);
            } else {
                Utility.gotoLauncher(this);
            }
            RegisterHelper.check();
        }
    }
    /**
     * Used by both onResume and onStop, so leaving the screen cancels the polling, pending tips
     * and the delayed jump to the launcher.
     */
    private void reset() {
        mHandler.removeCallbacksAndMessages(null);
        dismissChooserTip();
    }

    private BroadcastReceiver mDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.e(TAG, "onUserLeaveHint");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent");
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        // Defaults to false when the extra is absent; onNewIntent calls this too, so a
        // re-delivered intent can request the dialog before the next onResume.
        mIsNeedShowRetryDialog = intent.getBooleanExtra("extra:need_retry_set_launcher", false);
    }

    static void log(final String msg) {
        if (DBG) Log.d(TAG, msg);
    }

    /**
     * Shows the dialog asking whether to retry setting the launcher.
     */
    private void showRetryDialog() {
        // The dialog is built once and reused; an existing one is dismissed before it is shown
        // again. The positive button is coloured only after show(), because AlertDialog creates
        // its buttons when it is shown.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.set_launcher_retry_title)
                    .setMessage(R.string.set_launcher_retry_message)
                    .setPositiveButton(R.string.str_retry, this)
                    .setNegativeButton(R.string.str_abort, this)
                    .setCancelable(false);
            mDialog = builder.create();
        } else {
            dismissRetryDialog();
        }

        mDialog.show();
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.highlight_button_bg_color));
    }

    private void dismissRetryDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Retry reopens the chooser. Abort marks the cancel and clears the abort flag, so the next
        // updateUI treats registration as done, then starts ArbitratorActivity.
        dialog.dismiss();
        if (which == AlertDialog.BUTTON_POSITIVE) {
            showLauncherChooser();
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            mIsUserCancelRegister = true;
            ConfigSetLauncher.setIsAbortLauncher(false);
            // updateUI() disabled ArbitratorActivity while waiting; it has to be enabled to start.
            setLauncherEnabled(true);
            Intent intent = new Intent(this, ArbitratorActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Returns false below Jelly Bean, and as a side effect hides the auto-register button itself.
     */
    private boolean checkIsOpenAutoRegister() {
        boolean result = true;
        if (CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean()) {
            mOpenAutoRegisterBtn.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }
}
