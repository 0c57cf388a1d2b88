/*
 * Maps the build's maker fields to a small enum by checking a fixed list of names in order; the
 * is...Device helpers only compare the result.
 */
package com.calrelix.emdm.pcpchild;

import android.os.Build;

/**
 * Tells the phone maker apart, from Build.MANUFACTURER and Build.BRAND.
 */
public class DeviceUtils {

    public enum DeviceType {
        TYPE_MEIZU,
        TYPE_XIAOMI,
        TYPE_OPPO,
        TYPE_COOLPAD,
        TYPE_OTHER
    }

    public static DeviceType getDeviceType() {
        // If the two fields name different listed makers, the first match in this chain wins.
        if (isMaker("meizu")) {
            return DeviceType.TYPE_MEIZU;
        } else if (isMaker("xiaomi")) {
            return DeviceType.TYPE_XIAOMI;
        } else if (isMaker("oppo")) {
            return DeviceType.TYPE_OPPO;
        } else if (isMaker("coolpad") || isMaker("yulong")) {
            return DeviceType.TYPE_COOLPAD;
        }
        return DeviceType.TYPE_OTHER;
    }

    public static boolean isXiaomiDevice() {
        return getDeviceType() == DeviceType.TYPE_XIAOMI;
    }

    public static boolean isOppoDevice() {
        return getDeviceType() == DeviceType.TYPE_OPPO;
    }

    public static boolean isCoolpadDevice() {
        return getDeviceType() == DeviceType.TYPE_COOLPAD;
    }

    private static boolean isMaker(String name) {
        // A case-insensitive exact match on either field, so "XIAOMI" matches but "Xiaomi Inc"
        // does not; a null field simply fails.
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }
}
