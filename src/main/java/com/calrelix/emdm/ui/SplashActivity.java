/*
 * Decides where the app goes at launch and applies device settings on the way. A "justexit" extra
 * only sends a stop-service intent and closes. In STAGE_NORMAL it sets accessibility, GPS and
 * automatic time, starts PcpService, posts a register event and opens ActivityAbout at once. In
 * any other stage it shows a branded splash with the version and starts a 1500 ms timer; an
 * unregistered device also asks the server for binding info. nextMove() runs once the timer has
 * fired and no lookup is pending, and passes any parent code, taken from the server alias or the
 * APK's entry names, to the registration screen.
 */
package com.calrelix.emdm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.business.EventRegisterAndUnRegister;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.Constant;
import com.calrelix.common.config.StageUtil;
import com.calrelix.common.utils.LogUtil;
import com.calrelix.emdm.Mdm;
import com.calrelix.emdm.R;
import com.calrelix.emdm.application.ActivityBase;
import com.calrelix.emdm.business.BusinessDisclaimer;
import com.calrelix.emdm.business.BusinessRegisterAndUnRegister;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.PcpService;
import com.calrelix.emdm.pcpchild.RegisterConfig;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.activity.ActivityAbout;
import com.calrelix.http.control.Transaction;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.TransResult;
import com.calrelix.http.result.bean.GetBindingInfoResultBean;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.business.BusinessAccessibilityManager;
import com.gartavik.mobilecontrolsdk.business.BusinessLauncher;
import com.gartavik.mobilecontrolsdk.business.BusinessMobileControlSuit;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SplashActivity extends ActivityBase{
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String ACTION_LAUNCHER = "calrelix.intent.action.TEST";

    private String  mParentCode;
    /**
     * Set only by mHandler; the binding callback reads it to decide whether it must navigate
     * itself.
     */
    private boolean mIsTimeOut;
    /**
     * True from the start of getParentInfo() until its reply arrives; while true the timer leaves
     * navigation to the callback.
     */
    private boolean mLoadingParentCode = false;
    /**
     * Fires 1500 ms after the splash is shown and marks the time as up. While the binding lookup
     * is still pending it does nothing more, and the lookup callback calls nextMove() itself, so
     * navigation waits for that reply; a reply that came earlier left its code in mParentCode.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mIsTimeOut = true;
            if (!mLoadingParentCode){
                nextMove();
            }
        }
    };

    private BusinessDisclaimer mBusinessDisclaimer;

    /**
     * An unregistered device gets the browser and settings disabled and is sent to registration; a
     * registered one gets the launcher and settings enabled and goes to ArbitratorActivity.
     * finish() drops the splash from the back stack either way.
     */
    private void nextMove() {
        Intent intent;
        if (!Configuration.hasRegistered()){
            Utility.setBrowserEnable(this, false);
            Utility.setSettingEnable(this, false);
            intent  = new Intent(this, PCPRegistDeviceActivity.class);
            // An empty string from the APK fallback passes this null check, so the extra can be
            // present but empty.
            if (mParentCode != null){
                intent.putExtra("parent_code", mParentCode);
            }
        } else {
            Utility.Apps.setPcpLauncherEnabled(this, true);
            Utility.setSettingEnable(this, true);
            intent = new Intent(this, ArbitratorActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every launch, before the exit check, so the default launcher and the registered
        // flag are refreshed even when the activity closes at once.
        BusinessLauncher.setDefaultLauncher();
        BusinessMobileControlSuit.setIsRegistered(Configuration.hasRegistered());

        try {
            boolean isExit = getIntent().
                    getBooleanExtra("com.calrelix.emdm.devicemanagement.command.key.justexit", false);

            // In this case nothing else in onCreate runs: no layout, no timer, no lookup.
            if(isExit) {
                Intent stopIntent = new Intent("com.calrelix.pcpchild.STOP_SERVICE");
                startService(stopIntent);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This branch never sets a layout or starts the timer, so mHandler and nextMove() are not
        // used here.
        if (StageUtil.getCurrStage(this) == StageUtil.STAGE_NORMAL) {
            BusinessAccessibilityManager.setAccessibilityServcie();
            Mdm.getInstance().uploadClassTimeStatus(null, 0);

            startService(new Intent(this, PcpService.class).setAction("com.calrelix.pcpchild.START_SERVICE"));
            CommonAccessibilty.sendEnterLauncher2();

            BusinessRegisterAndUnRegister.setGpsState(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // enable automatic time and automatic time zone
            PlatformService.getInstance().putIntSecure("auto_time", 1, 1);
            PlatformService.getInstance().putIntSecure("auto_time_zone", 1, 1);

            // The register event is posted before the screen switches, and finish() keeps the
            // splash off the back stack.
            EventBus.getDefault().post(new EventRegisterAndUnRegister(EventRegisterAndUnRegister.RegType.REG));
            Intent starIntent = new Intent(this, ActivityAbout.class);
            startActivity(starIntent);
            finish();
        } else {
            setContentView(R.layout.splash);
            replaceForVNet();

            mBusinessDisclaimer = new BusinessDisclaimer(this, mHandler);
            if (!Configuration.getDisclaimerNotTips()){
            }
            // The message's what value is ignored by mHandler; only the delay matters.
            mHandler.sendEmptyMessageDelayed(0, 1500);

            TextView t = (TextView) findViewById(R.id.version_name);
            try {
                // The installed versionName is appended to the layout's own label text; if the
                // lookup throws, the whole label is cleared rather than left without a version.
                t.setText(t.getText().toString() + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
                t.setText("");
            }
            // Registered devices skip the lookup, so mLoadingParentCode stays false and the timer
            // alone moves on.
            if (!Configuration.hasRegistered()) {
                getParentInfo();
            }
        }
    }

    /**
     * Scans the installed APK (sourceDir) as a zip and keeps the first entry whose name starts
     * with "META-INF/parent". For "META-INF/parent_ab_12", parts[0] is 15 characters long, so
     * substring(16) yields "ab_12", keeping any later underscores. It returns "" when no entry
     * matches, when opening the zip fails, or for "META-INF/parent_", since split drops the
     * trailing empty piece and leaves one part.
     */
    public static String getExistParentCode(Context app){
        String parentCode = "";
        ApplicationInfo appinfo = app.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if(entryName.startsWith("META-INF/parent")){
                    parentCode = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip is closed in finally so the APK file handle is released even when reading
            // the entries throws.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // the code follows the first '_' of the entry name
        String[] parts = parentCode.split("_");
        String ret = "";
        if(parts != null && parts.length >= 2){
            ret = parentCode.substring(parts[0].length()+1);
        }
        return ret;
    }

    /**
     * The reply handler is created on the calling thread, the UI thread here, so the callback and
     * the timer run on the same looper and touch the flags without racing.
     */
    private void getParentInfo() {
        mLoadingParentCode = true;
        Transaction.getBindingInfo(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final TransResult transResult = (TransResult) msg.obj;
                ResultObj resultObj = transResult.getResultObj();
                // A result code of 0 is the only case treated as success; any other code leaves
                // mParentCode as it was.
                boolean mIsOk = resultObj.getResultCode() == 0;
                LogUtil.log("mIsOk = " + mIsOk);
                if (mIsOk) {
                    GetBindingInfoResultBean bean = (GetBindingInfoResultBean) resultObj.getObj();
                    LogUtil.log("binding info  = " + bean);
                    // A server alias is used only when the device is reported as bound and the
                    // alias is non-empty.
                    if (bean.isBinding() && !TextUtils.isEmpty(bean.getAlias())){
                        mParentCode = bean.getAlias();
                    }
                }
                // Cleared so that a timer that fires later moves on with the code found here.
                mLoadingParentCode = false;
                RegisterConfig.isRegisteredOnce();
                // The APK-embedded code is a fallback used only when the server gave no code and
                // RegisterConfig reports no earlier registration.
                if (TextUtils.isEmpty(mParentCode) && !RegisterConfig.isRegisteredOnce()) {
                    mParentCode = getExistParentCode(getApplicationContext());
                    LogUtil.log(TAG, "parent code from apk file = " + mParentCode);
                }
                // Before the timer has fired, the timer moves on instead.
                if (mIsTimeOut) {
                    nextMove();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // PIN_TOGGLE is true from onStart until onPause, that is, while this screen is starting or
        // in front.
        Constant.PIN_TOGGLE = true;
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constant.PIN_TOGGLE = false;
    }

    /**
     * The empty body without a super call makes Back do nothing, so the splash cannot be dismissed
     * before it navigates.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Swaps the icon and app name for the two build variants checked here; any other build keeps
     * the layout's defaults.
     */
    private void replaceForVNet() {
        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        ImageView ivIcon = (ImageView) findViewById(R.id.ivIcon);
        if(UtilBuildVariant.isVNetProject()) {
            ivIcon.setImageResource(R.drawable.icon_china_mobile);
            tvAppName.setText(R.string.app_name_vnet);
        } else if(UtilBuildVariant.isSuborProject()) {
            ivIcon.setImageResource(R.drawable.subor_icon);
            tvAppName.setText(R.string.app_name_subor);
        }
    }

}
