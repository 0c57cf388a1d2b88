package com.calrelix.pekallandroidutility.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.calrelix.pekallandroidutility.R;

/**
 * Waiting dialog shown while the device searches for / binds to the parent.
 */
public class RadarWaitingDialog extends Dialog {

    public RadarWaitingDialog(Context pContext) {
        super(pContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_radar);
    }
}
