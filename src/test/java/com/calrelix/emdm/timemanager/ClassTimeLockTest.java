/*
 * Tests the class-schedule policy and the lesson lock it drives. Policies are built as JSON by
 * policy() and schedule() and applied through ProfileManager.applyPayload. BusinessTimeManager,
 * whose package is instrumented so that it follows Robolectric's clock, turns them into time
 * ranges; startCheckLock starts it and tearDown stops it. Idling the main looper for simulated
 * minutes advances that clock, so a lesson can be warned of, started and ended without real
 * waiting; only the server status report is polled in real time. setUp points the app at
 * StandInServer, marks it registered with an active device admin, and unlocks the manager.
 */
package com.calrelix.emdm.timemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.devicemanagement.profile.ProfileManager;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.PcpKeyguardActivity;
import com.calrelix.emdm.pcpchild.PcpService;
import com.calrelix.emdm.pcpchild.classtime.ClassStateChangeReceiver;
import com.calrelix.emdm.pcpchild.classtime.ClassTimeMonitorReceiver;
import com.calrelix.emdm.pcpchild.keyguard.AppFragment;
import com.calrelix.emdm.provider.PcpStore;
import com.calrelix.emdm.timemanager.business.BusinessTimeManager;
import com.calrelix.testsupport.PlatformHost;
import com.calrelix.testsupport.StandInServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/** Class-schedule policy and class-time lock. The time manager runs on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calrelix.emdm.timemanager.business")
public class ClassTimeLockTest {
    /**
     * This package is installed and disabled in the lesson test, and the end of the lesson must
     * enable it again.
     */
    private static final String QQ = "com.tencent.mobileqq";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.pointAppAtIt();
        StandInServer.admin("/admin/reset");
        PlatformHost.install();
        Configuration.setRegistered(true);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, "com.calrelix.emdm.MdmDeviceAdminReceiver"));
        // The manager is reached through getInstance and is shared between tests, so any lock an
        // earlier test left is cleared.
        BusinessTimeManager.getInstance().setLockStatue(false);
    }

    @After
    public void tearDown() {
        // Stops the periodic check so that it does not keep running after the test.
        BusinessTimeManager.getInstance().stopCheckLock();
    }

    /** Lets the given minutes and 20 seconds pass (the check runs every 10 seconds). */
    private void idle(int minutes) {
        // The extra 20 seconds cover two 10-second check periods, so a boundary crossed during the
        // span is seen by a check. For example, idle(2) advances 2 min 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusSeconds(20));
    }

    /** One lesson today from begin for the given minutes. */
    public static String schedule(long begin, int minutes) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(begin);
        // Times keep only hours and minutes, so the tests pass a begin that falls on a whole
        // minute.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // weekDays counts Monday as 1. Calendar's DAY_OF_WEEK runs from Sunday 1 to Saturday 7,
        // and (d + 5) % 7 + 1 maps Sunday 1 to 7, Monday 2 to 1 and Saturday 7 to 6.
        return "{\"name\":\"Math\",\"beginTime\":\"" + hhmm.format(begin) + "\",\"endTime\":\""
                + hhmm.format(begin + minutes * 60000L) + "\",\"weekDays\":[" + ((day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) + "]}";
    }

    public static String policy(String rest) {
        // rest must start with a comma, because it is appended after the PayloadType member inside
        // the same object.
        return "{\"PayloadType\":\"com.calrelix.pcp.policy.classschedule\"" + rest + "}";
    }

    @Test
    public void classSchedulePolicySavesRangesAllowedAppsAndContacts() {
        long now = ShadowSystem.currentTimeMillis();
        // Rounds now down to a whole minute so the saved range's begin equals the schedule's HH:mm
        // time exactly.
        long begin = now - now % 60000;
        BusinessTimeManager.getInstance().startCheckLock();
        // There are two 45-minute lessons an hour apart. The first has already begun, so
        // getCurrentRange returns it.
        apply(",\"enabled\":true,\"schedules\":[" + schedule(begin, 45) + "," + schedule(begin + 3600000, 45)
                + "],\"allowApps\":[{\"appName\":\"A\",\"appPackage\":\"com.a\"},{\"appName\":\"B\",\"appPackage\":\"com.b\"}]"
                + ",\"contacts\":[{\"name\":\"Mom\",\"phone\":\"111\"},{\"name\":\"Police\",\"phone\":\"110\",\"isEmergency\":true}]");
        assertEquals(begin, BusinessTimeManager.getInstance().getCurrentRange().begin);
        List<AllowApps> apps = DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao().loadAll();
        assertEquals("com.a", apps.get(0).getPackageName());
        assertEquals(2, apps.size());
        // The first broadcast sent is AppFragment's allowed-apps refresh action.
        assertEquals(AppFragment.RERESH_ALLOW_APPS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        Cursor contacts = app.getContentResolver().query(PcpStore.CONTENT_URI_ALL_CONTACTS, null,
                "is_emergency = ?", new String[]{"1"}, null);
        assertTrue(contacts.moveToFirst());
        assertEquals("Police", contacts.getString(contacts.getColumnIndex("name")));
        assertEquals(1, contacts.getCount());

        // Without "enabled", the empty allowApps list changes neither the saved apps nor the
        // current range.
        apply(",\"allowApps\":[]");
        assertEquals(2, DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao().count());
        assertEquals(begin, BusinessTimeManager.getInstance().getCurrentRange().begin);

        // Enabled with no schedules and no allowApps clears both the current range and the saved
        // apps.
        apply(",\"enabled\":true");
        assertNull(BusinessTimeManager.getInstance().getCurrentRange());
        assertEquals(0, DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao().count());
    }

    private void apply(String rest) {
        ProfileManager.getInstance().applyPayload(policy(rest));
        // Idling delivers what applying the policy posted to the main looper, such as the refresh
        // broadcast, before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lessonWarnsLocksAndUnlocks() throws Exception {
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        PackageInfo qq = new PackageInfo();
        qq.packageName = QQ;
        shadowOf(app.getPackageManager()).installPackage(qq);
        // QQ starts disabled, and the final assertion expects the end of the lesson to have
        // enabled it.
        app.getPackageManager().setApplicationEnabledSetting(QQ, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // PcpService is created and started for the whole lesson and destroyed at the end of the
        // test.
        ServiceController<PcpService> service = Robolectric.buildService(PcpService.class,
                new Intent(PcpService.ACTION_SERVICE_BEGIN)).create().startCommand(0, 1);

        long now = ShadowSystem.currentTimeMillis();
        // begin is three minutes after the current whole minute, and the 30-minute lesson is
        // passed by the idle(30) that follows its start.
        long begin = now - now % 60000 + 3 * 60000;
        ProfileManager.getInstance().applyPayload(policy(",\"enabled\":true,\"schedules\":[" + schedule(begin, 30) + "]"));
        idle(2);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.will_lock_screen_notify_message, new SimpleDateFormat("HH:mm").format(begin)),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(StageUtil.STAGE_NORMAL, StageUtil.getCurrStage(app));

        idle(1);
        assertEquals(StageUtil.STAGE_IN_CLASS, StageUtil.getCurrStage(app));
        Intent started;
        // Other activities may be started first, so started intents are skipped until
        // ArbitratorActivity's.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!ArbitratorActivity.class.getName().equals(started.getComponent().getClassName()));
        ArbitratorActivity arbitrator = Robolectric.buildActivity(ArbitratorActivity.class, started).create().get();
        assertEquals(PcpKeyguardActivity.class.getName(),
                shadowOf(arbitrator).getNextStartedActivity().getComponent().getClassName());
        // The status report reaches the server off the main thread, so its request log is polled
        // in real time, up to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && !StandInServer.requests("/child/v2/class_time/status").contains("\"1\""); i++) {
            Thread.sleep(20);
        }
        assertTrue(StandInServer.requests("/child/v2/class_time/status").contains("\"status\":\"1\""));

        // Thirty more minutes carry past the end of the 30-minute lesson, which returns the stage
        // to normal and enables QQ again.
        idle(30);
        assertEquals(StageUtil.STAGE_NORMAL, StageUtil.getCurrStage(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getApplicationEnabledSetting(QQ));
        service.destroy();
    }

    @Test
    public void endOfClassRelaysInstallFlagInsideTheApp() {
        final List<Intent> relayed = new ArrayList<>();
        // An anonymous subclass records every intent it receives before the normal handling runs.
        new ClassStateChangeReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                relayed.add(intent);
                super.onReceive(context, intent);
            }
        }.register(app);

        // The end-of-class broadcast must reach the receiver once, as ACTION_CLASS_TIME_END, with
        // the install flag kept.
        app.sendBroadcast(new Intent(ClassTimeMonitorReceiver.END_CLASS_ACTION)
                .putExtra("extra_need_install_new_version", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, relayed.size());
        assertEquals(ClassStateChangeReceiver.ACTION_CLASS_TIME_END, relayed.get(0).getAction());
        assertTrue(relayed.get(0).getBooleanExtra("extra_need_install_new_version", false));
    }
}
