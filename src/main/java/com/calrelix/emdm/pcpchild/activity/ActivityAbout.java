/*
 * Shows an about screen with the app version, the bound parent account and the push connection
 * state, and hides several tap gestures behind its views. On every resume it asks Mdm for binding
 * info through mHandler, which fills tvAccount. When a successful reply carries neither alias nor
 * account, mHandler resets local child-mode state, drops device admin, broadcasts an erase request
 * and leaves the screen. Push state arrives as EventBus events posted by BusinessPushStatus, and
 * account changes arrive as a local broadcast that requests binding info again. Each registration
 * made in onCreate is undone in onDestroy.
 */
package com.calrelix.emdm.pcpchild.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.Mdm;
import com.calrelix.emdm.application.ActivityBase;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.EventPushStatus;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;
import com.calrelix.emdm.pcpchild.business.BusinessPushStatus;
import com.calrelix.emdm.pcpchild.classtime.TimeController;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.TransResult;
import com.calrelix.http.result.bean.GetBindingInfoResultBean;
import com.calrelix.lbs.geofence.StatusManager;
import com.calrelix.pekallandroidutility.DeviceManager.DeviceManagerState;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class ActivityAbout extends ActivityBase
{
    /**
     * Outcome of the last binding-info reply: true only when its result code was 0.
     */
    private boolean mIsOk = false;

    private static final String LOCATION_LOG_CODE = "lbrbrtlt";
    private static final String UNLOCK_CODE = "ltrtrblb";
    /**
     * Number of corner taps counted since the last reset; mClickCode holds their tokens in tap
     * order.
     */
    private int mClickCount;
    /**
     * Set while a five-second reset is pending, so further taps do not schedule another one.
     */
    private boolean mIsWatingReset;
    /**
     * Receives binding-info replies from getParentAccount and expects msg.obj to be a TransResult.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TransResult transResult = (TransResult) msg.obj;

            ResultObj resultObj = transResult.getResultObj();

            mIsOk = resultObj.getResultCode() == 0;
            if (mIsOk) {
                GetBindingInfoResultBean resultBean = (GetBindingInfoResultBean)resultObj.getObj();

                if (resultBean != null) {
                    // A non-empty alias takes priority, then a non-empty account; if both are null
                    // or empty the device is treated as unbound.
                    if (resultBean.getAlias() != null && !resultBean.getAlias().equals(""))
                    {
                        // Custom-mobile builds use a one-argument format string; other builds also
                        // pass the parent type as a second argument.
                        if (UtilBuildVariant.isCustomMobile()) {
                            tvAccount.setText(String.format(getString(R.string.parent_account_custom), resultBean.getAlias()));
                        } else {
                            tvAccount.setText(String.format(getString(R.string.parent_account), resultBean.getAlias(), resultBean.getParentType()));
                        }
                    } else if (resultBean.getAccount() != null && !resultBean.getAccount().equals("")) {
                        if (UtilBuildVariant.isCustomMobile()) {
                            tvAccount.setText(String.format(getString(R.string.parent_account_custom), resultBean.getAccount()));
                        } else {
                            tvAccount.setText(String.format(getString(R.string.parent_account), resultBean.getAccount(), resultBean.getParentType()));
                        }
                    } else {
                        if (UtilBuildVariant.isCustomMobile()) {
                            tvAccount.setText(String.format(getString(R.string.parent_account_custom), getString(R.string.exception)));
                        } else {
                            tvAccount.setText(String.format(getString(R.string.parent_account), getString(R.string.exception), ""));
                        }

                        // Unbound device: the steps below move to stage 2, clear the white list,
                        // class time and geofence status, stop the tips service, remove device
                        // admin, request an erase and return to the launcher; an exception stops
                        // the sequence at that step and is only printed.
                        try {
                            Context context = getApplication();
                            StageUtil.setStage(context, 2);

                            //save flag
                            Utility.setIsDeleteChild(true);

                            //clear the white list
                            WhiteAppListManager.getInstance().reset();

                            TimeController.reset();

                            StatusManager.reset();

                            //stop the accessibility tips service
                            Intent intt = new Intent(context, AccessibilityTipsServer.class);
                            context.stopService(intt);

                            //init data
                            Utility.setNeedLockDevice(false);

                            //deactivate emdm
                            DeviceManagerState.removeActiveAdmin();

                            Intent intent = new Intent("com.calrelix.mdm.action.SELECT_ERASE");
                            intent.putExtra("is_retire_device", true);
                            context.sendBroadcast(intent);
                            ActivityAbout.this.finish();
                            CommonAccessibilty.sendEnterLauncher2();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A null bean on success always uses the custom format, even on non-custom
                    // builds.
                    tvAccount.setText(String.format(getString(R.string.parent_account_custom), getString(R.string.get_failure_null)));
                }
            } else {
                // Non-zero result code: a failure text is shown, and the non-custom format gets an
                // empty parent type.
                if (UtilBuildVariant.isCustomMobile()) {
                    tvAccount.setText(String.format(getString(R.string.parent_account_custom), getString(R.string.get_failure)));
                } else {
                    tvAccount.setText(String.format(getString(R.string.parent_account), getString(R.string.get_failure), ""));
                }
            }
        }
    };

    /**
     * Window in milliseconds in which taps on the version name are counted.
     */
    private static final int CLICK_TIME = 1000; // 1s
    /**
     * Counts taps on the version name; mIsCheckContinueClick is true while a one-second check is
     * pending.
     */
    private int mContinueClickCount;
    private boolean mIsCheckContinueClick;
    private TextView tvTitle;
    private TextView tvAccount;
    private TextView tvVersionName;
    private ImageView ivIcon;

    /**
     * Requests binding info again whenever ACTION_ACCOUNT_CHANGE is sent through
     * LocalBroadcastManager; registered in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getParentAccount();
        }
    };
    private TextView tvPushStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_about);

        // Lets onEventPushStatus receive EventPushStatus posts; the matching unregister in
        // onDestroy keeps the bus from holding the destroyed activity.
        EventBus.getDefault().register(this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.setting_activity_text_about)+getString(R.string.setting_activity_about));
        ivIcon = (ImageView)findViewById(R.id.ivIcon);
        // A long press on the icon broadcasts the update action; returning false leaves the event
        // unconsumed.
        ivIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent updateIntent = new Intent("com.calrelix.mdm.action.ACTION_UPDATE_CHILD_AGENT");
                sendBroadcast(updateIntent);
                return false;
            }
        });
        // Runs after ivIcon and tvTitle are looked up because it writes to both views.
        replaceForVNet();
        tvVersionName = (TextView) findViewById(R.id.tvVersionName);

        try {
            // Appends the package version name to the label text from the layout; if that fails
            // the label is cleared.
            tvVersionName.setText(tvVersionName.getText().toString() + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (Exception e) {
            tvVersionName.setText("");
        }

        //Account change broadcast receiver
        final IntentFilter filter = new
                IntentFilter("com.calrelix.pcpchild.ACTION_ACCOUNT_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver
                (mAccountChangeReceiver, filter);

        tvAccount = (TextView) findViewById(R.id.tvAccount);
        tvPushStatus = (TextView) findViewById(R.id.tvPushStatus);
        // Shows the stored status at once; later changes come through onEventPushStatus.
        updatePushStatus(BusinessPushStatus.getPushStatus());
        emergencyUnlock();
        initTvAccountClick();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Placeholder shown until mHandler gets the reply; the account is fetched on every resume
        // so it is current after returning to this screen.
        tvAccount.setText("获取中，请稍候...");
        getParentAccount();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAccountChangeReceiver);
        super.onDestroy();
    }


    /**
     * Tokens added by the corner taps, compared with UNLOCK_CODE and LOCATION_LOG_CODE once four
     * taps are counted.
     */
    private String mClickCode = "";
    /**
     * Handles the four corner buttons; a sequence of four taps opens the
     * emergency unlock screen or the location log.
     * @param view
     */
    public void btnLeftTopOnClick(View view) {
        if (view.getId() == R.id.btnLeftTop) {
            mClickCount++;
            mClickCode += "lt";
        } else if (view.getId() == R.id.btnRightTop) {
            mClickCount++;
            mClickCode += "rt";
        } else if (view.getId() == R.id.btnRightBottom) {
            mClickCount++;
            mClickCode += "rb";
        } else if (view.getId() == R.id.btnLeftBottom) {
            mClickCount++;
            mClickCode += "lb";
        }

        // Example: taps on top-left, top-right, bottom-right, then bottom-left build UNLOCK_CODE.
        // A wrong four-tap code stays until a fifth tap clears the count and the code, including
        // that tap's own token.
        if (mClickCount == 4 && mClickCode.equals(UNLOCK_CODE)) {
            startActivity(new Intent("com.calrelix.emdm.emergencyunlock"));
            mClickCount = 0;
            mClickCode = "";
        } else if (mClickCount == 4 && mClickCode.equals(LOCATION_LOG_CODE)) {
            startActivity(new Intent(this, ActivityLocationLog.class));
            mClickCount = 0;
            mClickCode = "";
        } else if (mClickCount > 4) {
            mClickCount = 0;
            mClickCode = "";
        }

        // The reset timer starts at the first tap and is not restarted, so a whole sequence must
        // fit within five seconds of that tap.
        if (!mIsWatingReset) {
            mIsWatingReset = true;

            // 点击后5秒取消点击状态
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mClickCount = 0;
                    mClickCode = "";

                    mIsWatingReset = false;
                }
            }, 5000);
        }
    }

    /**
     * Asynchronous: the reply reaches mHandler.handleMessage, which updates tvAccount.
     */
    private void getParentAccount() {
        Mdm.getInstance().getBindingInfo(mHandler);
    }

    /**
     * Tapping the version name six times within a second opens the emergency unlock screen.
     */
    private void emergencyUnlock() {
        // The first tap starts a one-second timer. When it fires, six or more taps counted in that
        // second open emergency unlock and finish this activity, and the count resets either way.
        tvVersionName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContinueClickCount++;

                if (!mIsCheckContinueClick) {
                    mIsCheckContinueClick = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mContinueClickCount >= 6) {
                                ActivityAbout.this.startActivity(new Intent("com.calrelix.emdm.emergencyunlock"));
                                finish();
                            }

                            mContinueClickCount = 0;
                            mIsCheckContinueClick = false;
                        }
                    }, CLICK_TIME);
                }
            }
        });
    }

    private void initTvAccountClick() {
    }
    /**
     * Only VNet and Subor builds change the icon and title; other builds keep the layout icon and
     * the title set in onCreate.
     */
    private void replaceForVNet() {
        if (UtilBuildVariant.isVNetProject()) {
            ivIcon.setImageResource(R.drawable.icon_china_mobile);
            tvTitle.setText(getString(R.string.setting_activity_text_about) + getString(R.string.setting_activity_about_vnet));
        } else if (UtilBuildVariant.isSuborProject()) {
            ivIcon.setImageResource(R.drawable.subor_icon);
            tvTitle.setText(getString(R.string.setting_activity_text_about) + getString(R.string.setting_activity_about_subor));
        }
    }

    /**
     * Runs on the main thread, so it can update tvPushStatus directly even when the event is
     * posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventPushStatus(EventPushStatus eventPushStatus){
        updatePushStatus(eventPushStatus.getConnectStatus());
    }

    /**
     * Any value other than PUSH_CONNECTED, including unknown ones, shows as disconnected.
     */
    private void updatePushStatus(int pushStatus){
        if(pushStatus == BusinessPushStatus.PUSH_CONNECTED){
            tvPushStatus.setText(String.format(getString(R.string.push_current_status),
                    getString(R.string.push_status_connected)));
        } else {
            tvPushStatus.setText(String.format(getString(R.string.push_current_status),
                    getString(R.string.push_status_disconnected)));
        }
    }
}
