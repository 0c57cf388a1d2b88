/*
 * Static wrappers over the vendor application-control interface. They manage a list of packages
 * blocked from uninstall and an uninstall-pattern setting. Each call first runs the inherited
 * checkPermission, which only tests that the vendor application manager is non-null; when that
 * fails, the call skips the vendor and falls back to a default.
 */
package com.calrelix.vivoromsdk;

import java.util.ArrayList;
import java.util.List;

public class ApplicationControl extends VivoSDKBase {

    /**
     * 获取禁止卸载应用列表
     */
    public static List<String> getUninstallBlackList() {
        // Without the manager this returns a new empty list, so callers can iterate the result
        // without a null check.
        return !checkPermission() ? new ArrayList<String>() : getVivoApplicationControl().getUninstallBlackList();
    }

    /**
     * 添加禁止卸载应用列表
     */
    public static void setUninstallBlackList(final List<String> pPkgNameList) {
        // When the check fails, writes are dropped without any signal to the caller.
        if (checkPermission()) {
            getVivoApplicationControl().addUninstallBlackList(pPkgNameList);
        }
    }

    /**
     * 删除黑名单包名
     */
    public static void deleteUninstallBlackList(final List<String> pPkgNameList) {
        if (checkPermission()) {
            getVivoApplicationControl().deleteUninstallBlackList(pPkgNameList);
        }
    }

    /**
     * 获取用户应用卸载模式配置，本函数功能可以查询应用卸载模式配置
     *
     * @return 无权限时返回 0
     */
    public static int getUninstallPattern() {
        return !checkPermission() ? 0 : getVivoApplicationControl().getUninstallPattern();
    }

    /**
     * 设置用户应用卸载模式配置，本函数功能可以设置应用卸载模式配置
     */
    public static void setUninstallPattern(final int pPattern) {
        if (checkPermission()) {
            getVivoApplicationControl().setUninstallPattern(pPattern);
        }
    }
}
