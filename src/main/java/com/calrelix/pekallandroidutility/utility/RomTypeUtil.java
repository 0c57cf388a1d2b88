/*
 * Identifies vendor ROMs by reading system properties, and picks the overlay window type from
 * those checks. Most checks call getSystemProperty, which reaches the hidden SystemProperties.get
 * through reflection and returns null on any failure, so those checks report false when the
 * property is absent or empty. isFlyme instead relies on CommonDeviceInfoPlus.
 * getSystemPropertyCmd offers a second way to read a property, by running getprop as a separate
 * process.
 */
package com.calrelix.pekallandroidutility.utility;

import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class RomTypeUtil {
    // miui

    /**
     * 获取MIUI版本名称
     *
     * @return ro.miui.ui.version.name 的值
     */
    public static String getMiuiVersion() {
        return getSystemProperty("ro.miui.ui.version.name");
    }

    /**
     * 检测当前是否是miui rom
     */
    public static boolean isMiui() {
        String miuiVersion = getSystemProperty("ro.miui.ui.version.code");
        // Any non-empty value counts; the value itself is not parsed.
        return !TextUtils.isEmpty(miuiVersion);
    }


    /**
     * 检测当前设备是否是oppo
     */
    public static boolean isOppoDevice() {
        String brand = getSystemProperty("ro.product.brand");
        // Upper-casing makes the match case-insensitive, so "oppo" or "Oppo" matches, as does any
        // brand that merely contains that text.
        return !TextUtils.isEmpty(brand) && brand.toUpperCase().contains("OPPO");
    }


    /**
     * 检测当前是否是HuaWei Rom
     */
    public static boolean isEMUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    /**
     * 获取EMUI版本号
     *
     * @return ro.build.hw_emui_api_level 的值
     */
    public static String getEMUIVersion() {
        return getSystemProperty("ro.build.hw_emui_api_level");
    }

    public static boolean isFlyme() {
        // Decided by device brand through CommonDeviceInfoPlus, not by a system property.
        return CommonDeviceInfoPlus.isMeizuBrand();
    }

    public static boolean isYunOs() {
        String os = getSystemProperty("ro.yunos.version");
        return !TextUtils.isEmpty(os);
    }

    public static boolean isDidoOs() {
        String os = getSystemProperty("ro.product.system.version");
        // Matches when the property contains "dido OS" anywhere in it, compared case-sensitively.
        return os.indexOf("dido OS") > -1;
    }

    /**
     * 是否是vivo系统
     */
    public static boolean isFuntouchOS() {
        return !TextUtils.isEmpty(getSystemProperty("ro.vivo.os.name"));
    }

    public static String getFuntouchOSVersion() {
        return getSystemProperty("ro.vivo.os.version");
    }

    /**
     * 是否是OppoOS
     */
    public static boolean isColorOS() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"));
    }

    public static String getColorOSVersion() {
        return getSystemProperty("ro.build.version.opporom");
    }

    // TYPE_TOAST on MIUI, Flyme, YunOS or dido OS, otherwise TYPE_PHONE
    public static int getWindowDialogType() {
        // Evaluated fresh on every call with no caching, and the short-circuit stops at the first
        // ROM check that matches.
        return (!isMiui() && !isFlyme() && !isYunOs() && !isDidoOs())
                ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_TOAST;
    }

    /**
     * Reads a system property through android.os.SystemProperties via reflection.
     *
     * @return the property value, or null if the name is empty or the lookup fails
     */
    public static String getSystemProperty(String property) {

        if (TextUtils.isEmpty(property))
            return null;

        String propertyValue = null;

        try {
            // SystemProperties is not part of the public SDK, so it is looked up by name at
            // runtime.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", new Class<?>[]{String.class});
            // The receiver is null because get is a static method.
            propertyValue = (String) getMethod.invoke(null, property);
        } catch (Exception pE) {
        }

        return propertyValue;
    }

    public static String getSystemPropertyCmd(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // The property name is appended to the command unchanged. The first output line is
            // returned, or null if an IOException occurs or the process prints nothing.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("device", "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("device", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
}
