/*
 * Shows a full-screen system overlay asking the user to turn on the accessibility service, or asks
 * AccessibilityTipsServer to show or remove its own tip instead. The check methods act only when
 * the SDK is not below Jelly Bean and the service is not connected. The overlay's View,
 * WindowManager and isShown flag are static state shared by show and hide, and the two buttons are
 * the only path to hidePopupWindow. The title setter takes effect at the next inflate, while the
 * drawable is only stored and returned here.
 */
package com.calrelix.pekallandroidutility.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.R;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;

public class CommonWindowUtil {

    private static final String LOG_TAG = "WindowUtils";

    private static View mView = null;
    private static WindowManager mWindowManager = null;
    /**
     * Boxed Boolean read through auto-unboxing. It is true between a successful addView and the
     * matching removeView.
     */
    public static Boolean isShown = false;
    private static String mOpenAccessibilityTitle = null;
    /**
     * Stays -1 until setAccessibilityTipsDrawable is called.
     */
    private static int mAccessibilityTipsDrawable = -1;

    public  static void checkAndShowOpenAccessibilityDialog()
    {
        if (!CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean())
        {
        	if (!CommonAccessibilty.isAccessibilityEnable(UtilApplication.getUtilApplication()))
        	{
        		CommonWindowUtil.showPopupWindow();
        	}
        }
    }

    public static void showPopupWindow() {
        // isShown is set once addView succeeds, and repeat calls return here, so the overlay is
        // added at most once until it is hidden.
        if (isShown) {
            Log.e(LOG_TAG, "return cause already shown");
            return;
        }

        Log.e(LOG_TAG, "showPopupWindow");
        // Fetched on each show and kept, so hidePopupWindow removes the view from the same manager
        // that added it.
        mWindowManager = (WindowManager) UtilApplication.getUtilApplication().getSystemService(Context.WINDOW_SERVICE);
        mView = setUpView();
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = RomTypeUtil.getWindowDialogType();
        // FLAG_NOT_FOCUSABLE is not set, so the overlay takes focus, and with MATCH_PARENT sizes
        // it covers the whole screen.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        // If addView throws, isShown stays false and a later call tries again.
        mWindowManager.addView(mView, params);
        isShown = true;

        Log.e(LOG_TAG, "addView");
    }

    private static View setUpView() {
        Log.e(LOG_TAG, "setUpView");
        // Inflated with no parent because the WindowManager supplies the layout params when the
        // view is added.
        View view = LayoutInflater.from(UtilApplication.getUtilApplication()).inflate(R.layout.open_accesibility_popup_window, null);
        TextView tipTitle = (TextView) view.findViewById(R.id.pcpRemindTitleTv);

        // A null title keeps the layout's default text, so setTipsTitle must be called before
        // showing for the new title to appear.
        if (mOpenAccessibilityTitle != null) {
            tipTitle.setText(mOpenAccessibilityTitle);
        }
        Button positiveBtn = (Button) view.findViewById(R.id.positiveBtn);
        positiveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay is removed first so it is gone before the settings screen and the
                // tips service take over.
                hidePopupWindow();
                Toast.makeText(UtilApplication.getUtilApplication(), "请找到“" + BusinessAccessibility.getInstance().getAppName() + "”，并且打开", Toast.LENGTH_LONG).show();
                CommonAccessibilty.openAccessibilitySetting();
                CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(-1);
            }
        });

        Button negativeBtn = (Button) view.findViewById(R.id.negativeBtn);
        negativeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePopupWindow();
            }
        });

        return view;
    }

    private static void hidePopupWindow() {
        Log.e(LOG_TAG, "hide:" + isShown + "," + mView);
        // Both guards protect removeView, which throws for a view that is not attached. mView is
        // not cleared after removal, so isShown is what prevents a second removal.
        if (isShown) {
            if (null != mView) {
                Log.e(LOG_TAG, "hide popupwindow");
                mWindowManager.removeView(mView);
                isShown = false;
            }
        }
    }

    /**
     * Same checks as checkAndShowOpenAccessibilityDialog, but the tip is delegated to
     * AccessibilityTipsServer instead of adding the overlay.
     */
    public static void checkAndOpenAccTips() {
        if (!CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean()) {
            if (!CommonAccessibilty.isAccessibilityEnable(UtilApplication.getUtilApplication()))
            {
                CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(-1);
            }
        }
    }

    public static void hideAccTips() {
        // Counterpart to checkAndOpenAccTips. Only the service's tip view is targeted, and the
        // overlay from showPopupWindow is left untouched.
        Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.remove_open_tips_view");
        UtilApplication.getUtilApplication().startService(intent);
    }

    public static void setTipsTitle(String pTitle) {
        mOpenAccessibilityTitle = pTitle;
    }

    public static void setAccessibilityTipsDrawable(int pDrawable) {
        mAccessibilityTipsDrawable =  pDrawable;
    }

    public static int getAccessibilityTipsDrawable() {
        return mAccessibilityTipsDrawable;
    }

}
