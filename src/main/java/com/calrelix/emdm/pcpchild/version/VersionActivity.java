/*
 * Base activity that passes version-check results from VersionUpdateManager2 to the manager's
 * matching dialogs, with itself as host. It registers itself as the callback in onResume and
 * unregisters in onPause, so its registration lasts only while it is in the foreground.
 */
package com.calrelix.emdm.pcpchild.version;

import android.os.Bundle;

import com.calrelix.emdm.application.ActivityBase;

public class VersionActivity extends ActivityBase implements VersionUpdateManager2.NewVesionCallback {

    /**
     * Set to true in onCreate; subclasses can change it through setVersionPromptEnabled, and
     * onResume reads it.
     */
    private boolean mVersionPromptEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 默认自动弹出升级提示框
        setVersionPromptEnabled(true);
    }

    /**
     * 设置是否自动弹出升级提示框
     */
    protected void setVersionPromptEnabled(boolean enabled) {
        mVersionPromptEnabled = enabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        VersionUpdateManager2.getInstance().registerNewVersionCallback(this);
        if (mVersionPromptEnabled) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VersionUpdateManager2.getInstance().unregisterNewVersionCallback();
    }

    /**
     * 显示检测到最新版本的状态
     */
    @Override
    public void onNewVersion() {
        VersionUpdateManager2.getInstance().showUpdateConfirmDialog(this);
    }

    /**
     * 显示网络连接错误的状态
     */
    @Override
    public void onNetError() {
        VersionUpdateManager2.getInstance().showNetErrorDialog(this);
    }

    /**
     * 显示已是最新版本的状态
     */
    @Override
    public void onAlreadyNew() {
        VersionUpdateManager2.getInstance().showAlreadyNewDialog(this);
    }

    /**
     * 显示检测到不是WiFi的网络状态
     */
    @Override
    public void onNetComfirm() {
        VersionUpdateManager2.getInstance().showNetConfirmDialog(this);
    }
}
