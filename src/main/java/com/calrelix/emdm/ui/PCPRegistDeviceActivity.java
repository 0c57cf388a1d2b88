/*
 * Runs the child-device registration screen: the user either scans a QR code holding a JSON bind
 * code or types a passcode, and checkAndRegist sends a bind request whose reply comes back through
 * mHandler on the main thread. On success the handler stores the initial policy, marks the device
 * registered, moves to step 2 and starts background queries for website records. Step 2 asks the
 * system to make the app a device administrator; onActivityResult re-enters activateDevice, which,
 * once the admin is active, saves step 3, opens ArbitratorActivity and finishes. The step number
 * (mStep) and the scan-page flag (mIsScanningPage) decide which controls are shown and whether the
 * camera preview runs.
 */
package com.calrelix.emdm.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.common.utils.LogUtil;
import com.calrelix.emdm.Mdm;
import com.calrelix.emdm.MdmApp;
import com.calrelix.emdm.R;
import com.calrelix.emdm.browser.urlapplynotify.UrlDbService;
import com.calrelix.emdm.devicemanagement.profile.ProfileManager;
import com.calrelix.emdm.http.control.MdmTransaction;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.LauncherChooser;
import com.calrelix.emdm.pcpchild.RegisterConfig;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;
import com.calrelix.emdm.pcpchild.version.VersionActivity;
import com.calrelix.emdm.tools.Util;
import com.calrelix.emdm.widget.EditTextWithDelete;
import com.calrelix.emdm.widget.ToastDialog;
import com.calrelix.http.bean.PolicyRuleInfo;
import com.calrelix.http.bean.UrlNotifyBean;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.TransResult;
import com.calrelix.http.result.bean.CheckDeviceResultBean;
import com.calrelix.http.result.bean.RegisterResultBean;
import com.calrelix.http.result.bean.ResultBean;
import com.calrelix.http.result.bean.WebsiteMaxAuditTimeResultBean;
import com.calrelix.pekallandroidutility.View.RadarWaitingDialog;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.utility.ButtonImitate;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;
import com.calrelix.pekallandroidutility.utility.CommonDeviceInfoPlus;
import com.calrelix.pekallandroidutility.utility.GsonUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own click listener, as the text watcher of the passcode field and as the QR reader
 * callback, so every input path ends in checkAndRegist or activateDevice.
 */
public class PCPRegistDeviceActivity extends VersionActivity implements View.OnClickListener,
        TextWatcher, QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Both request codes are handled by the same branch of onActivityResult, so either result
     * retries activateDevice.
     */
    private static final int REQUEST_CODE_ACTIVATE_DEVICE_ADMIN = 100;
    private static final int REQUEST_CODE_ACTIVATE_BUDDY_DEVICE_ADMIN = 101;

    private Button mRegistBtn;
    private LinearLayout mAutoRegisterBtn;
    private TextView mTipsTextView;
    private ImageView mTipsImageBtn;
    /**
     * Step 1 shows passcode entry and step 2 runs device-admin activation; the value comes from
     * Configuration in onCreate and from handleRegDevices, and any other value leaves updateView
     * doing nothing.
     */
    private int mStep;
    private TextView mDownloadParentAppTextView;

    private EditTextWithDelete mEditView;
    /**
     * Remembers whether the field was last empty or non-empty, so afterTextChanged toggles the
     * buttons only on a change between the two.
     */
    private boolean mHasEditText;

    private String mPassCode;

    private RadarWaitingDialog mRadarWaitingDialog;

    /**
     * Set to true by the auto-register button, by a scanned code or by the PARENT_CODE extra, and
     * to false by the manual register button; when step 2 is reached with it true, the
     * accessibility settings are opened as well.
     */
    private boolean mIsAutoRegister = false;
    private TextView mVersionView;
    /**
     * Filled from the last scanned QR payload and sent with every bind request; typed passcodes
     * reuse whatever the last scan left here, which may be null.
     */
    private String mUserId;
    private QRCodeReaderView mQRCodeReaderView;
    private TextView tvNsdVersion;
    private FrameLayout rellayNsd;
    private RelativeLayout rellayRegist;
    private Button btnNsdChangeManuRegist, btnManuChangeNsdRegist, btnNsdDownloadParent;
    /**
     * 是否处于二维码扫描界面
     */
    private boolean mIsScanningPage = true;


    /**
     * Intent extra key; a non-empty value makes onCreate fill the field and start auto
     * registration at once.
     */
    public static final String PARENT_CODE = "parent_code";


    /**
     * Created while the activity is constructed on the main thread, so messages arrive on the main
     * looper and the handler may touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            LogUtil.log("handleMessage");

            super.handleMessage(msg);

            // msg.obj is expected to be a TransResult whose key index names the request that
            // produced it; a payload that is not a ResultBean is wrapped in a new bean carrying
            // the result code, so handleError always gets a bean.
            TransResult result = (TransResult) msg.obj;
            int keyIndex = result.getKeyIndex();
            ResultObj resultObj = result.getResultObj();

            ResultBean resultBean;
            if (resultObj.getObj() instanceof ResultBean) {
                resultBean = (ResultBean) resultObj.getObj();
            } else {
                resultBean = new ResultBean();
                resultBean.setErrorCode(resultObj.getResultCode());
                resultBean.setDescription("error!");
            }

            // The dismiss is skipped once the activity is finishing, which can happen because
            // handleRegDevices may finish it before later replies arrive.
            if (!isFinishing()) {
                mRadarWaitingDialog.dismiss();
            }

            int resultCode = resultObj.getResultCode();
            // A non-zero result code counts as failure for every request key; on success, keys 2
            // and 55 both run handleRegDevices, key 8 sends a register request, and any other key
            // is ignored.
            if (resultCode != 0) {
                Util.dismissProgress();
                handleError(resultBean, resultCode, keyIndex);
            } else {
                switch (keyIndex) {
                    case 2:
                        handleRegDevices(resultBean);
                        break;
                    case 55:
                        handleBindDevice(resultBean);
                        break;
                    case 8:
                        handleCheckDevices((CheckDeviceResultBean) resultBean);
                        break;

                    case Mdm.KEY_APPLY_WEBSITE_LIST:
                        handleApplyList(resultObj);
                        break;
                    case Mdm.KEY_WEBSITE_MAX_AUDIT_TIME:
                        handleMaxTime(resultObj);
                        break;

                }
            }
        }

        class MaxTime implements Serializable {
            private long maxTime = 0;

            public long getMaxTime() {
                return this.maxTime;
            }
        }

        ;

        // Passes the token from the check reply into registerDevice with this same handler, so
        // that reply also comes back through handleMessage.
        private void handleCheckDevices(CheckDeviceResultBean resultBean) {
            MdmTransaction.registerDevice(mHandler,
                    resultBean.getRegisterDeviceToken());

        }

        // Order matters here: the registered state is stored before updateStep(2), because
        // updateStep runs activateDevice, which can open the admin screen or finish the activity.
        // The whitelist refresh and the two queries after it still run in either case, and their
        // replies arrive through this handler.
        private void handleRegDevices(ResultBean resultBean) {
            LauncherChooser.getInstance(
                    PCPRegistDeviceActivity.this.getApplicationContext())
                    .initLauncher();

            RegisterResultBean bean = (RegisterResultBean) resultBean;
            PolicyRuleInfo policyRuleInfo = bean.getPolicyRuleInfo();
            // A reply without policy info leaves the stored initial policy and rule ids unchanged.
            if (policyRuleInfo != null) {
                String policyId = policyRuleInfo.getPolicyId();
                String ruleId = policyRuleInfo.getRuleId();
                ProfileManager.getInstance().setInitPolicyRuleId(policyId, ruleId);
            }
            RegisterConfig.setRegisterOnce(true);
            Intent intent = new Intent("com.calrelix.mdm.action.MDM_REGISTERED");
            MdmApp.getInstance().getApplication().sendBroadcast(intent);

            // The step is saved before the view is updated, so a recreated activity reads step 2
            // back in onCreate.
            Configuration.setRegisterStep(2);
            updateStep(2);

            // 刷新一下本地的白名单列表
            WhiteAppListManager.getInstance().reset();
            WhiteAppListManager.getInstance().init();

            // 获取浏览器上网记录（未审核完成的记录）
            Mdm.getInstance().queryApplyWebsiteList(mHandler, new int[]{0, 2});
            Mdm.getInstance().getWebsiteMaxAuditTime(mHandler);
        }

        private void handleBindDevice(ResultBean pResultBean) {
            handleRegDevices(pResultBean);
        }

        // A null reply or list leaves the local website table untouched; otherwise the table is
        // wiped and refilled. Example: entries with isApproved 0, 1 and 2 leave two rows, because
        // the entry with 1 is skipped.
        private void handleApplyList(ResultObj resultBean) {
            UrlNotifyBean result = (UrlNotifyBean) resultBean.getObj();
            if (result == null || result.contentList == null) {
                return;
            }
            UrlDbService urlDbService = new UrlDbService(
                    PCPRegistDeviceActivity.this);
            urlDbService.removeWebSiteData();
            for (UrlNotifyBean.ContentListBean b : result.contentList) {
                if (b.isApproved != 0
                        && b.isApproved != 2) {
                    continue;
                }
                urlDbService.addUrlOfApply(b.websiteAddress, b.websiteName, b.isApproved);
                Log.d("PCPRegistDeviceActivity", "注册过程中获取未通过,申请中的网址" + b.toString());
            }
        }

        // Stores the server's latest audit time as raw milliseconds under "beginTime" in the
        // "begin_time" preferences; the formatted date is used only for the log line. commit
        // writes synchronously before returning.
        private void handleMaxTime(ResultObj result) {
            WebsiteMaxAuditTimeResultBean time = (WebsiteMaxAuditTimeResultBean) result
                    .getObj();
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd hh:mm:ss");
            Log.d("PCPRegistDeviceActivity", "最后一次审核时间-----"
                    + format.format(new Date(time.getMaxTime())));
            SharedPreferences beginTimeDb = getSharedPreferences("begin_time",
                    Context.MODE_PRIVATE);
            beginTimeDb.edit().putLong("beginTime", time.getMaxTime())
                    .commit();
        }

        // With a null bean, errCode stays 0 and desc stays null, which sends the case to the
        // generic error display. Error code 300002 shows its own string resource instead.
        // Afterwards registerFailedByNsd lets a scan-page user retry by scanning again.
        private void handleError(ResultBean resultBean, int resultCode,
                                 int keyIndex) {
            int errCode = 0;
            String desc = null;
            if (resultBean != null) {
                errCode = resultBean.getErrorCode();
                desc = resultBean.getDescription();
            }

            LogUtil.log("errCode is " + errCode + "  , desc is " + desc);

            if (errCode == 300002) {
                Util.showToast(PCPRegistDeviceActivity.this, R.string.mdm_reg_company_id_error, true);
            } else {
                Util.showTransactionError(PCPRegistDeviceActivity.this, resultCode, errCode, desc);
            }

            registerFailedByNsd();

        }

    };


    /**
     * Views are bound before updateStep because updateView uses them, and auto registration from
     * the PARENT_CODE extra runs last because checkAndRegist shows mRadarWaitingDialog, which is
     * only created a few lines earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pcp_regist_device);
        mVersionView = (TextView) findViewById(R.id.app_version_textview);
        mVersionView.setText(getVersionName());
        tvNsdVersion = (TextView) findViewById(R.id.tvNsdVersion);
        btnNsdDownloadParent = (Button) findViewById(R.id.btnNsdDownloadParent);

        if (UtilBuildVariant.isSuborProject()) {
            btnNsdDownloadParent.setText("易守护家长端");
        }
        btnNsdChangeManuRegist = (Button) findViewById(R.id.btnNsdChangeManuRegist); //nsd注册返回按钮－－显示手动注册
        btnManuChangeNsdRegist = (Button) findViewById(R.id.btnManuChangeNsdRegist); //手动注册到nsd注册按键返回
        btnNsdChangeManuRegist.setText(R.string.focus_weixin_public);
        btnManuChangeNsdRegist.setOnClickListener(this);
        btnNsdDownloadParent.setOnClickListener(this);
        btnNsdChangeManuRegist.setOnClickListener(this);
        tvNsdVersion.setText(getResources().getString(R.string.nsd_version_code) + getVersionName());
        mEditView = (EditTextWithDelete) findViewById(R.id.pcp_regist_passcode_edit);
        mEditView.setHint(R.string.pcp_regist_edit_hint_text);
        mEditView.setTextWatcher(this);

        mRegistBtn = (Button) findViewById(R.id.pcp_regist_btn);
        mRegistBtn.setOnClickListener(this);

        mAutoRegisterBtn = (LinearLayout) findViewById(R.id.pcp_auto_regist_btn);
        mAutoRegisterBtn.setEnabled(false);
        mAutoRegisterBtn.setOnClickListener(this);

        mTipsTextView = (TextView) findViewById(R.id.pcp_regist_tips_text_view);
        mTipsImageBtn = (ImageView) findViewById(R.id.pcp_regist_tips_image_btn);
        mTipsImageBtn.setOnClickListener(this);
        mDownloadParentAppTextView = (TextView) findViewById(R.id.download_parent_info);
        mDownloadParentAppTextView.setOnClickListener(this);

        rellayNsd = (FrameLayout) findViewById(R.id.rellayNsd);
        rellayRegist = (RelativeLayout) findViewById(R.id.rellayRegist);
        mQRCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        mQRCodeReaderView.setOnQRCodeReadListener(this);

        // A saved step of 2 starts admin activation here, which may finish the activity before
        // onCreate returns.
        updateStep(Configuration.getRegisterStep());

        mRadarWaitingDialog = new RadarWaitingDialog(this);
        mRadarWaitingDialog.setCancelable(false);
        mRadarWaitingDialog.setCanceledOnTouchOutside(false);
        //防止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // mIsScanningPage starts true, so one flip moves these builds to the manual passcode page.
        if (UtilBuildVariant.isVNetProject()) {
            changeBindType();
        }

        replaceForVNet();

        String parentCode = getIntent().getStringExtra(PARENT_CODE);
        if (!TextUtils.isEmpty(parentCode)) {
            mEditView.setText(parentCode);
            mIsAutoRegister = true;
            checkAndRegist();
        }
    }

    /**
     * The flag check plus the null camera-manager check make this a no-op on the manual page or
     * before the camera is ready; stopScanQRCode uses the same guard.
     */
    private void startScanQRCode() {
        if (mIsScanningPage && mQRCodeReaderView.getCameraManager() != null) {
            mQRCodeReaderView.getCameraManager().startPreview();
        }
    }

    private void stopScanQRCode() {
        if (mIsScanningPage && mQRCodeReaderView.getCameraManager() != null) {
            mQRCodeReaderView.getCameraManager().stopPreview();
        }
    }

    /**
     * Returns an empty string if the package lookup throws.
     */
    private String getVersionName() {
        String version = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;

        } catch (Exception e) {
        }
        return version;
    }

    /**
     * updateView runs on every resume, so in step 2 activateDevice is called again each time.
     * Scanning restarts only while no bind request is pending, which is shown by the waiting
     * dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateView();
        checkIsOpenAutoRegister();
        if (!mRadarWaitingDialog.isShowing()) {
            startScanQRCode();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScanQRCode();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Back never leaves directly; it opens the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private synchronized void updateStep(int step) {
        mStep = step;
        updateView();
    }

    /**
     * In step 1 the entry controls are shown, and some builds use INVISIBLE so the switch button
     * keeps its layout space. In step 2 device-admin activation starts, and for auto registration
     * the accessibility settings open too.
     */
    public void updateView() {
        switch (mStep) {
            case 1:
                mRegistBtn.setText(R.string.register);
                mEditView.setVisibility(View.VISIBLE);
                mAutoRegisterBtn.setVisibility(View.VISIBLE);
                btnManuChangeNsdRegist.setVisibility(View.VISIBLE);
                if (UtilBuildVariant.isVNetProject()) {//乐培项目隐藏微信二维码按钮
                    btnManuChangeNsdRegist.setVisibility(View.INVISIBLE);
                }

                break;
            case 2:
                activateDevice();
                btnManuChangeNsdRegist.setVisibility(View.GONE);
                if (mIsAutoRegister) {
                    openAccessibility();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prompts only when the accessibility service is not enabled: a toast names the app, the
     * settings screen opens, and a tips broadcast goes out with argument 1.
     */
    private void openAccessibility() {
        if (!CommonAccessibilty.isAccessibilityEnable(this)) {
            Toast.makeText(this, "请找到“" + BusinessAccessibility.getInstance().getAppName() + "”，并且打开", Toast.LENGTH_LONG).show();
            CommonAccessibilty.openAccessibilitySetting();
            CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(1);
        }
    }

    /**
     * The positive button just closes the dialog and keeps registration going; the negative button
     * either imitates a Home press, which leaves this activity alive, or finishes it, depending on
     * the build.
     */
    private void showExitDialog() {
        ToastDialog.Builder builder = new ToastDialog.Builder(this, true, 2);

        builder.setTitle(getString(R.string.mdm_toast_title));
        if (UtilBuildVariant.isSuborProject()) {
            builder.setMessage(getString(R.string.mdm_reg_exit_dialog_msg_subor));
        } else {
            builder.setMessage(getString(R.string.mdm_reg_exit_dialog_msg));
        }
        builder.setPositiveButton(R.string.mdm_reg_exit_dialog_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.mdm_reg_exit_dialog_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (UtilBuildVariant.isCustomMobile()) {
                    ButtonImitate.imitateHomeButton();
                } else {
                    finish();
                }
            }
        });

        builder.create().show();
    }

    /**
     * The register button means "bind" in step 1 and "retry admin activation" in step 2.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pcp_regist_btn) {
            mIsAutoRegister = false;
            if (mStep == 1) {
                checkAndRegist();
            } else if (mStep == 2) {
                activateDevice();
            }
        } else if (id == R.id.pcp_auto_regist_btn) {
            mIsAutoRegister = true;
            checkAndRegist();
        } else if (id == R.id.pcp_regist_tips_image_btn) {
            if (mTipsTextView.getVisibility() == View.VISIBLE) {
                mTipsTextView.setVisibility(View.INVISIBLE);
            } else {
                mTipsTextView.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.download_parent_info) {
            showTwoCodePopupWindow(v);
        } else if (id == R.id.btnNsdDownloadParent) {
            showTwoCodePopupWindow(v);
        }else if (id == R.id.btnNsdChangeManuRegist||id == R.id.btnManuChangeNsdRegist) {
            showQRCode(v, R.drawable.wx_public_two_code);
        }
    }

    /**
     * Only emptiness is checked. Scanning stops and the non-cancelable waiting dialog shows before
     * the request, and handleMessage dismisses it when the reply arrives.
     */
    private void checkAndRegist() {
        mPassCode = mEditView.getText();
        // 只检查是否为空，不检测手机号或者企业码的位数
        if (TextUtils.isEmpty(mPassCode)) {
            Toast.makeText(this, R.string.pcp_regist_passcode_null, Toast.LENGTH_SHORT).show();
        } else {
            hideInputMethod();
            stopScanQRCode();
            mRadarWaitingDialog.show();
            MdmTransaction.bindDevice(mPassCode, mUserId, mHandler);
        }
    }

    /**
     * 激活设备管理（主设备管理器）
     * 以及主launcher
     */
    private void activateDevice() {
        // The launcher is enabled before the admin check, so it is on even while the system admin
        // screen is up.
        Utility.Apps.setPcpLauncherEnabled(this, true);
        // When the admin request had to be launched, this returns and waits; onActivityResult
        // calls this method again. Otherwise the device moves to step 3 and stage 2, and the
        // arbitrator screen replaces this one.
        if (activateDeviceAdmin()) {
            LogUtil.log("activate device and need to wait");
        } else {
            Utility.Apps.setPcpLauncherEnabled(this, true);

            Configuration.setRegisterStep(3);

            Intent intent = new Intent(this, ArbitratorActivity.class);
            startActivity(intent);

            StageUtil.setStage(this, 2);

            finish();
        }

    }

    /**
     * Returns true only when it launched the system add-admin screen, which means the caller must
     * wait for onActivityResult.
     */
    private boolean activateDeviceAdmin() {
        boolean waitingForAdmin = false;
        if (!MdmApp.getInstance().isMainAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MdmApp.getInstance().getMainDeviceAdmin());
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, UtilBuildVariant.getAppName());
            startActivityForResult(intent, REQUEST_CODE_ACTIVATE_DEVICE_ADMIN);

            waitingForAdmin = true;
        }

        return waitingForAdmin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ACTIVATE_DEVICE_ADMIN:
            case REQUEST_CODE_ACTIVATE_BUDDY_DEVICE_ADMIN:
                // On RESULT_OK, activateDevice checks the admin state again instead of assuming
                // success. On refusal the step stays 2, so the onResume that follows calls
                // activateDevice through updateView and the admin request opens again.
                if (resultCode == RESULT_OK) {
                    activateDevice();
                } else {
                    Util.showToast(this, R.string.mdm_device_admin_not_active, false);
                }
                break;
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden no matter which view has
     * focus.
     */
    private void hideInputMethod() {
        View v = getWindow().getDecorView();
        IBinder wtoken = v.getWindowToken();
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(wtoken, 0);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The buttons are only switched when the field turns empty or non-empty, not on every
        // key press.
        boolean hasText = s != null && s.length() != 0;
        if (hasText != mHasEditText) {
            mHasEditText = hasText;

            mRegistBtn.setEnabled(mHasEditText);
            mAutoRegisterBtn.setEnabled(mHasEditText);
        }
    }

    private void checkIsOpenAutoRegister() {
        // The auto-register button is hidden on devices below Android 4.1.
        if (CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean()) {
            // 4.1以下的手机隐藏自动注册按钮
            mAutoRegisterBtn.setVisibility(View.GONE);
        }
    }

    //弹出二维码Popupwindow
    private void showQRCode(View view, int pResourceId) {
        // Shows the given image in a full-screen focusable popup; the touch interceptor dismisses
        // it on any touch and returns false, so the touch is not consumed.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View mTwoCodeView = layoutInflater.inflate(R.layout.two_code, null);
        ImageView img_two_code = (ImageView) mTwoCodeView.findViewById(R.id.img_two_code);

        img_two_code.setImageResource(pResourceId);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        DecimalFormat df1 = new DecimalFormat("0");
        int height = Integer.parseInt(df1.format(metric.heightPixels * 0.5));

        final PopupWindow popupWindow = new PopupWindow(mTwoCodeView,
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Picks the QR image shown by the download entries, based on the build variant.
     */
    private void showTwoCodePopupWindow(View view) {
        if (UtilBuildVariant.isSuborProject()) {
            showQRCode(view, R.drawable.subor_wechat);
        } else {
            showQRCode(view, R.drawable.pcp_parent_two_dimensional_code);
        }

    }

    /**
     * 进行二维码扫描绑定时的扫描界面和验证绑定界面间的切换
     */
    private void changeBindType() {
        // Toggles between the camera scan layout and the manual passcode layout; the flag is
        // flipped first, so the start or stop call below sees the new page.
        mIsScanningPage = !mIsScanningPage;

        if (!mIsScanningPage) {
            rellayRegist.setVisibility(View.VISIBLE);
            rellayNsd.setVisibility(View.GONE);
            stopScanQRCode();
        } else {
            rellayRegist.setVisibility(View.GONE);
            rellayNsd.setVisibility(View.VISIBLE);
            startScanQRCode();
        }
    }

    /**
     * 扫描绑定失败时，停止loading 框，重新启动扫描
     */
    private void registerFailedByNsd() {
        // Only scan-page failures restart the preview and drop the dialog; on the manual page the
        // typed code stays in place for another try.
        if (mIsScanningPage) {
            startScanQRCode();
            mRadarWaitingDialog.dismiss();
        }
    }


    /**
     * The reader callback may run off the main thread, so parsing and view updates are posted to
     * the UI thread. A payload without a code gets a toast and scanning restarts; a valid one
     * fills the field, records an analytics event and clicks the auto-register button, which sets
     * mIsAutoRegister and calls checkAndRegist.
     */
    public void startQRCodeRegist(final String pMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String code = getParentCode(pMessage);
                mUserId = getUserId(pMessage);
                if (TextUtils.isEmpty(code)) {
                    Util.showToast(PCPRegistDeviceActivity.this, "不是有效的绑定码", true);
                    startScanQRCode();
                } else {
                    mEditView.setText(code);
                    MobclickAgent.onEvent(PCPRegistDeviceActivity.this, "qrcode_regist");
                    mAutoRegisterBtn.performClick();
                }
            }
        });
    }

    /**
     * Gson fills the fields by name from payloads like {"code":"123456","os":1,"userId":"u1"}; os
     * is not read in this class.
     */
    private static class QRCode {
        String code;
        int os;
        String userId;


        public static QRCode fromJson(String json) {
            return GsonUtils.jsonDeserializer(json, QRCode.class);
        }
    }

    /**
     * Returns null when the payload does not deserialize; getUserId parses the same text again and
     * follows the same rule.
     */
    private String getParentCode(String msg) {
        QRCode qrCode = QRCode.fromJson(msg);
        return qrCode != null ? qrCode.code : null;
    }

    private String getUserId(String msg) {
        QRCode qrCode = QRCode.fromJson(msg);
        return qrCode != null ? qrCode.userId : null;
    }

    //乐培和小霸王项目替换应用名称和图标，乐培项目隐藏下载家长端入口
    private void replaceForVNet() {
        // One build variant gets its own name and icon and hides the download entry; the other
        // changes only the name and icon; all other builds keep the layout defaults.
        TextView tvAppName = (TextView) findViewById(R.id.app_name_textview);
        ImageView ivIcon = (ImageView) findViewById(R.id.icon_imageview);
        if (UtilBuildVariant.isVNetProject()) {
            tvAppName.setText(R.string.app_name_vnet);
            mDownloadParentAppTextView.setVisibility(View.INVISIBLE);
            ivIcon.setImageResource(R.drawable.vnet_icon);
        } else if (UtilBuildVariant.isSuborProject()) {
            ivIcon.setImageResource(R.drawable.subor_icon);
            tvAppName.setText(R.string.app_name_subor);
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Acts only while the preview runs, so decodes that arrive after stopScanQRCode are
        // ignored until scanning restarts.
        if (mQRCodeReaderView.getCameraManager().isPreviewing()) {
            stopScanQRCode();
            startQRCodeRegist(text);
        }
    }

    @Override
    public void cameraNotFound() {
        // Shows a toast only; the layout is not switched to manual entry.
        Util.showToast(this, "您的相机不可用,请切换到手动绑定", false);
    }

    /**
     * Called for frames without a code; left empty so scanning just continues.
     */
    @Override
    public void QRCodeNotFoundOnCamImage() {
    }
}
