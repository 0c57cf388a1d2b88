package com.calrelix.emdm.pcpchild;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.Dialog.AlertDialog;
import com.calrelix.pekallandroidutility.SharedPreferences.SharedPreferencesUtil;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;

/**
 * Shows, once per install, a dialog pointing to the ROM's power-management screen on MIUI V7/V8
 * and on EMUI.
 */
public class RegisterHelper {

    private static final String MSG_HELP_PROMPTED = "msg_help_prompted";

    public static void check(){
        // The flag is set only when a dialog is actually shown, so unsupported ROMs are checked
        // again on every call.
        boolean isPrompted = SharedPreferencesUtil.getBoolean(MSG_HELP_PROMPTED,false);
        if(isPrompted){
            return;
        }
        HelpInfo helpInfo = null;
        Context context = UtilApplication.getUtilApplication();
        if(RomTypeUtil.isMiui()){
            helpInfo = new HelpInfo();
            String miuiVersion = RomTypeUtil.getMiuiVersion();
            if("V7".equalsIgnoreCase(miuiVersion)){
                helpInfo.helpMsg = context.getString(R.string.miui_v7_power_tip);
                helpInfo.intent = new Intent().setClassName("com.miui.powerkeeper",
                        "com.miui.poweroptimize.hidemode.PowerHideModeActivity");

            }else if("V8".equalsIgnoreCase(miuiVersion)){
                helpInfo.helpMsg = context.getString(R.string.miui_v8_power_tip);
                helpInfo.intent = new Intent().setClassName("com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.PowerHideModeActivity");
            }else {
                helpInfo = null;
            }
        }
        else if(!RomTypeUtil.isFlyme() && RomTypeUtil.isEMUI()){
            helpInfo = new HelpInfo();
            helpInfo.helpMsg = context.getString(R.string.emui_power_tip);
            helpInfo.intent = new Intent().setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
        if(helpInfo != null) {
            showHelpDialog(helpInfo);
        }
    }
    private static void showHelpDialog(final HelpInfo helpInfo) {
        // The flag is set before showing, so even an ignored dialog never appears again.
        SharedPreferencesUtil.setBoolean(MSG_HELP_PROMPTED,true);
        final Context context = UtilApplication.getUtilApplication();
            AlertDialog mDialog = new AlertDialog(context, AlertDialog.DialogType.TYPE_CONFIRM);
            mDialog.setTitle(context.getString(R.string.warm_tip));
            mDialog.setMessage(helpInfo.helpMsg);
            mDialog.setCancelConfirmText(context.getString(R.string.ignore), context.getString(R.string.setup));
            mDialog.setCallBack(new AlertDialog.AlertDialogListener() {
                @Override
                public void confirmListener() {
                    // The target activity may not exist on this ROM build. The exception is caught
                    // and printed.
                    try {
                        helpInfo.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(helpInfo.intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancelListener() {

                }
            });
            // The dialog uses the application context, so it needs a system window type:
            // TYPE_TOAST on MIUI and Flyme, TYPE_PHONE elsewhere.
            mDialog.getWindow().setType(getType());
            mDialog.show();
    }

    private static int getType(){
        if(RomTypeUtil.isMiui() ||RomTypeUtil.isFlyme()){
            return  WindowManager.LayoutParams.TYPE_TOAST;
        }else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }


    private static class HelpInfo{
        String sysVersion;
        String helpMsg;
        Intent intent;
    }

}
