/*
 * Drives the accessibility-tips flow by sending action intents to AccessibilityTipsServer through
 * the application context, and tracks a launcher-stage flag. sendUpdateBroadCast also acts as a
 * watchdog: each step cancels the pending timeout runnable and re-arms it, so the timeout action
 * is sent only when 8000 ms pass with no further step. sendEnterLauncher2 and sendExitLauncher
 * work as a pair. They set and clear IS_STAGE_LAUNCHER and register or remove the
 * BusinessAccessibility observer, and entering also resets launcher-selection state and clears all
 * tip views.
 */
package com.calrelix.pekallandroidutility.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.accessibility.AccessibilityObserverRegisterSteps;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.accessibility.Launcher.AccessibilityObserverSetLauncher;
import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilityService;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;

public class CommonAccessibilty {

	public static final String TAG = CommonAccessibilty.class.getSimpleName();
	/**
	 * Written only by sendEnterLauncher2 (true) and sendExitLauncher (false) in this class.
	 */
	public static boolean IS_STAGE_LAUNCHER = false;
	private static final int AUTO_REGISTER_TIMEOUT = 8000;
	private static Handler mHandler = new Handler();
	/**
	 * The same Runnable instance is posted every time, which is what lets removeCallbacks cancel
	 * the previously armed timeout.
	 */
	private static Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			setRegisterTimeOut();
		}
	};
	
	/**
	 * The context argument is not used; the result comes only from the service's connection state.
	 */
	public static boolean isAccessibilityEnable(Context context)
	{
		return PcpAccessibilityService.isServiceConnected();
	}

	public static void sendUpdateBroadCast(int pStep) {
		// Cancelling before re-posting keeps at most one timeout pending. For example, steps at 0
		// ms and 5000 ms push the timeout action out to 13000 ms.
		mHandler.removeCallbacks(mRunnable);		
		Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.update_auto_register_tips");
		intent.putExtra("update_step", pStep);
		UtilApplication.getUtilApplication().startService(intent);
		
		// Report a timeout if no further step arrives in time
		mHandler.postDelayed(mRunnable, AUTO_REGISTER_TIMEOUT);
	}
	
	private static void setRegisterTimeOut() {
		Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.update_register_timeout_tips");
		UtilApplication.getUtilApplication().startService(intent);
	}

	public static void sendOpenAccessibilityTipsBroadCast(int pType)
	{
		// The type travels as the activity_from extra, and the package is pinned to this app's own
		// package name.
		Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.open_accessiblity_tips").putExtra("activity_from", pType).
				setPackage(UtilApplication.getUtilApplication().getPackageName());
		UtilApplication.getUtilApplication().startService(intent);
	}
	
	public static void openAccessibilitySetting() {
		try {
			// NEW_TASK is needed because the activity is started from the application context
			// rather than an Activity. Any failure is only printed, so callers get no signal.
			UtilApplication.getUtilApplication().startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception pE) {
			pE.printStackTrace();
		}
	}
	
	public static void sendFirstEnterLauncher() {
		Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.set_finish");
		UtilApplication.getUtilApplication().startService(intent);
	}
	
	public static void sendEnterLauncher2() {
		IS_STAGE_LAUNCHER = true;
		BusinessAccessibility.getInstance().registerAvoidDisengageControlObserver();
		
		// Clears the launcher-selection flag and click count so a later launcher-setting pass
		// starts from no selection and zero clicks.
		AccessibilityObserverSetLauncher.sIsSelectedMyLauncher = false;
    	AccessibilityObserverRegisterSteps.sClickSetLauncherCount = 0;
		
		Intent intent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).setAction("action.remove_all_views");
		UtilApplication.getUtilApplication().startService(intent);
	}
	
	public static void sendExitLauncher() {
		IS_STAGE_LAUNCHER = false;
		BusinessAccessibility.getInstance().removeAvoidDisengageControlObserver();
	}
}
