/*
 * Keeps the list of allowed apps in the local database as AllowApps rows. saveAllowApps replaces
 * the whole table, announces the change by broadcast and, during class time, kills running
 * processes; getAllowApps reads the rows back.
 */
package com.calrelix.emdm.pcpchild.business;

import android.content.Intent;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.pcpchild.utility.UtilKillProcess;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.AppInfo;

import java.util.List;

public class BusinessTimeApp {
    private static BusinessTimeApp businessTimeApp;

    private BusinessTimeApp(){}

    public static BusinessTimeApp getInstance(){
        if (businessTimeApp == null){
            businessTimeApp = new BusinessTimeApp();
        }
        return businessTimeApp;
    }

    /**
     * Deletes every row first, so a null or empty list leaves the table empty; each app is then
     * inserted as its own row.
     */
    public void saveAllowApps(List<AppInfo> appInfos){
        DataBaseOpenHelper.getInstances(UtilApplication.getUtilApplication())
                .getSession().getAllowAppsDao().deleteAll();

        if (appInfos != null) {
            for (AppInfo appInfo : appInfos) {
                DataBaseOpenHelper.getInstances(UtilApplication.getUtilApplication())
                .getSession().getAllowAppsDao().insert(transferToDbBean(appInfo));
            }
        }

		UtilApplication.getUtilApplication().sendBroadcast(new Intent("RERESJ_ALLOW_APPS"));

        // Processes are killed only when the current stage is STAGE_IN_CLASS; the broadcast above
        // is sent in every stage.
        if (StageUtil.getCurrStage(UtilApplication.getUtilApplication()) == StageUtil.STAGE_IN_CLASS){
            UtilKillProcess.getInstance().killAllProcess();
        }
    }

    /**
     * Copies only the app name and package, so no other AppInfo field is stored.
     */
    private AllowApps transferToDbBean(AppInfo appInfo){
        AllowApps allowApps = new AllowApps();
        allowApps.setAppName(appInfo.getAppName());
        allowApps.setPackageName(appInfo.getAppPackage());
        return allowApps;
    }

    /**
     * Returns every stored row, with no filter or ordering.
     */
    public List<AllowApps> getAllowApps(){
        return DataBaseOpenHelper.getInstances(UtilApplication.getUtilApplication())
                .getSession().getAllowAppsDao().queryBuilder().list();
    }
}
