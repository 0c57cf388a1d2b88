/*
 * Wraps PackageManager lookups through the application context: a package's display label, this
 * app's own version code, and whether a package is installed. Each method swallows lookup failures
 * and returns a fallback value instead (null, 0 or false), so a failed lookup looks the same to
 * callers as that fallback.
 */
package com.calrelix.pekallandroidutility.utility;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

public class CommonApplicationInfo {
	public static String getApplicationLable(String pPackageName)
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;

        String lable = null;
        try
        {
            packageManager = UtilApplication.getUtilApplication().getPackageManager();
            // A missing package throws NameNotFoundException here, which skips the label step and
            // leaves lable null.
            applicationInfo = packageManager.getApplicationInfo(pPackageName, 0);

            lable = packageManager.getApplicationLabel(applicationInfo).toString();
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return lable;

    }
	
	public static int getVersionCode()
	{
		// Any exception leaves res at 0, so a result of 0 signals that the lookup failed.
		int res = 0;
		try
		{
			PackageInfo pi = UtilApplication.getUtilApplication().getPackageManager().getPackageInfo(UtilApplication.getUtilApplication().getPackageName(), 0);
			res = pi.versionCode;
		}
		catch (Exception e)
		{
		}

		return res;
	}
	
	public static boolean checkApkExist(String packageName)
	{
		boolean ret = false;

		try
		{
			// An uninstalled package throws NameNotFoundException before the null check, so ret
			// stays false.
			PackageInfo packageInfo = UtilApplication.getUtilApplication().getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null)
			{
				ret = true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return ret;
	}
}
