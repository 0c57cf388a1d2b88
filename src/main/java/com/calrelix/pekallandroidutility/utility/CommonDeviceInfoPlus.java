package com.calrelix.pekallandroidutility.utility;

import android.os.Build;

public class CommonDeviceInfoPlus {

    /**
     * True below Android 4.1 (Jelly Bean), where the accessibility features used here are missing.
     */
    public static boolean isAndroidSdkIntLessJellyBean() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isMeizuBrand() {
        return "meizu".equalsIgnoreCase(Build.BRAND);
    }
}
