package com.calrelix.pekallandroidutility.utility;

import android.content.Intent;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

public class ButtonImitate {

    /**
     * Does what a press of the Home key does: brings up the default home activity.
     */
    public static void imitateHomeButton() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UtilApplication.getUtilApplication().startActivity(intent);
    }
}
