package com.calrelix.plist.beans;

/**
 * One app of a policy: its label and package name.
 */
public class AppInfo {

    private String appName;
    private String appPackage;

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
