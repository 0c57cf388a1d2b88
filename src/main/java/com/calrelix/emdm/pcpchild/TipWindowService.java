/*
 * Base for started services that float one text tip across the bottom of the screen, above other
 * apps. showTip inflates a fresh view and adds it to the window manager, and removeTip takes it
 * off again. onDestroy removes any tip still shown, so no window outlives the service. mTipView
 * also serves as the flag that a tip is attached.
 */
package com.calrelix.emdm.pcpchild;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;

/**
 * A service that keeps one tip window at the bottom of the screen, over other apps, until it is
 * stopped.
 */
abstract class TipWindowService extends Service {

    /**
     * Set by showTip before any view is added, so removeTip only uses it when mTipView is
     * non-null.
     */
    private WindowManager mWindowManager;
    private TextView mTipView;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the tip lives only as long as the started service.
        return null;
    }

    /**
     * Shows the text, replacing the one shown. touchable lets the tip take taps (see onTipClick);
     * otherwise taps go to the window below.
     */
    protected void showTip(CharSequence text, boolean touchable) {
        // Dropping the old view first keeps at most one tip attached; without it, each call would
        // stack another window.
        removeTip();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mTipView = (TextView) LayoutInflater.from(this).inflate(R.layout.screens_tip_window, null);
        mTipView.setText(text);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android 8 takes only the overlay type from ordinary apps.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : RomTypeUtil.getWindowDialogType();
        // Not focusable, so keys and the keyboard stay with the app underneath even when the tip
        // takes taps.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (touchable) {
            mTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTipClick();
                }
            });
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        // The tip spans the full width, is as tall as its text and sits at the bottom edge; the
        // translucent format keeps the layout's transparency.
        mWindowManager.addView(mTipView, params);
    }

    /**
     * Does nothing by default; subclasses override it, and it runs only for tips shown with
     * touchable true.
     */
    protected void onTipClick() {
    }

    protected void removeTip() {
        if (mTipView != null) {
            mWindowManager.removeView(mTipView);
            mTipView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeTip();
        super.onDestroy();
    }
}
