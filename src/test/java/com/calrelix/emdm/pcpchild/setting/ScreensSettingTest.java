/*
 * Robolectric tests for SettingActivity2 and the AppSettingActivity that its app row opens.
 * Helpers find a row by its title resource in the list adapter, then read its checked flag, tap
 * its switch or click the row; open() must run first because they use the list it stores. Tests
 * cover switches that mirror and toggle Wi-Fi and mobile data, rows and tapped headers that start
 * other screens, the version menu toast, and the app settings list showing only whitelisted
 * installed apps whose rows open system app details, which the PcpService whitelist monitor lets
 * through.
 */
package com.calrelix.emdm.pcpchild.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelix.common.config.StageUtil;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.PcpService;
import com.calrelix.emdm.pcpchild.PcpServiceTest;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.WhitelistBlockingTest;
import com.calrelix.emdm.pcpchild.activity.ActivityLocationLog;
import com.calrelix.pekallandroidutility.accessibility.AccessibilityTopActivityPackageNameEvent;
import com.calrelix.testsupport.PlatformHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import de.greenrobot.event.EventBus;

/** The settings screen, and the app settings screen its row opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read by every row helper.
     */
    private ListView list;

    private SettingActivity2 open() {
        SettingActivity2 settings = Robolectric.buildActivity(SettingActivity2.class).setup().get();
        list = (ListView) settings.findViewById(R.id.setting_list_view);
        return settings;
    }

    private int position(int title) {
        int i = 0;
        // Compares title resource ids, which are ints, and has no end check, so the title must be
        // present in the list.
        while (((SettingItem) list.getAdapter().getItem(i)).title != title) {
            i++;
        }
        return i;
    }

    private boolean checked(int title) {
        return ((SettingItem) list.getAdapter().getItem(position(title))).checked;
    }

    private void tapSwitch(int title) {
        // Gets a fresh row view from the adapter and clicks its switch, which runs the adapter's
        // handler for that position without needing the ListView to lay out rows.
        list.getAdapter().getView(position(title), null, list).findViewById(R.id.setting_item_switch).performClick();
    }

    private void tapRow(int title, int times) {
        // The position is looked up once and the same row is clicked times times, as header taps
        // need 3.
        for (int i = 0, pos = position(title); i < times; i++) {
            list.performItemClick(null, pos, pos);
        }
    }

    @Test
    public void switchesFollowTheRadios() {
        // Wi-Fi on, a ready SIM and the mobile_data global at 1 make the Wi-Fi and mobile switches
        // start checked, while Bluetooth stays off.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        PlatformHost.install();
        ContentResolver cr = app.getContentResolver();
        Settings.Global.putInt(cr, "mobile_data", 1);

        open();
        assertTrue(checked(R.string.wifi_setting));
        assertFalse(checked(R.string.bluetooth_setting));
        assertTrue(checked(R.string.mobile_network_setting));

        // A tap changes the radio itself and also the row's checked flag.
        tapSwitch(R.string.wifi_setting);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(checked(R.string.wifi_setting));

        tapSwitch(R.string.mobile_network_setting);
        // With the -1 default, reading 0 shows the switch wrote mobile_data as 0 rather than
        // leaving the key out.
        assertEquals(0, Settings.Global.getInt(cr, "mobile_data", -1));
        assertFalse(checked(R.string.mobile_network_setting));
    }

    @Test
    public void rowsHeadersAndVersionMenu() {
        SettingActivity2 settings = open();

        tapRow(R.string.wifi_setting, 1);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Three taps on the system header open emergency unlock; three on the persona header open
        // the location log.
        tapRow(R.string.setting_system_title, 3);
        assertEquals("com.calrelix.emdm.emergencyunlock", shadowOf(app).getNextStartedActivity().getAction());
        tapRow(R.string.setting_persona_title, 3);
        assertEquals(ActivityLocationLog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(settings).clickMenuItem(R.id.version_info);
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appSettingRowListsAllowedAppsAndOpensTheirDetails() throws Exception {
        // The whitelist holds com.a and com.b; com.c is installed and launchable but not listed,
        // so the app settings list has 2 rows.
        app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true)
                .putStringSet("packages", new HashSet<>(Arrays.asList("com.a", "com.b"))).commit();
        for (String pkg : new String[]{"com.a", "com.b", "com.c"}) {
            addActivity(WhitelistBlockingTest.install(pkg, pkg, 0), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        }
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        // A details activity with a package scheme is registered because checkActivities(true)
        // makes an unresolvable startActivity throw, so the details intent must match it.
        addActivity(details, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.CATEGORY_DEFAULT, "package");
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        shadowOf(app).checkActivities(true);

        open();
        tapRow(R.string.app_setting, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        // AppSettingActivity is started without FLAG_ACTIVITY_NEW_TASK, and the captured intent is
        // then used to build that activity.
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        AppSettingActivity appSettings = Robolectric.buildActivity(AppSettingActivity.class, started).setup().get();
        ListView apps = (ListView) appSettings.findViewById(R.id.setting_list_view);
        assertEquals(2, apps.getCount());
        // Row 1 is com.b, and clicking it opens the details page with package:com.b as data.
        View row = apps.getAdapter().getView(1, null, apps);
        assertEquals("com.b", ((TextView) row.findViewById(R.id.setting_item_title)).getText().toString());
        apps.performItemClick(row, 1, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.b", opened.getDataString());

        // the whitelist monitor lets the details page through
        Field cache = Utility.class.getDeclaredField("sCustomSettingActivities");
        cache.setAccessible(true);
        cache.set(null, null);
        PlatformHost.install();
        ServiceController<PcpService> service = Robolectric.buildService(PcpService.class).create()
                .withIntent(new Intent(PcpService.ACTION_SERVICE_BEGIN)).startCommand(0, 1);
        // The details activity coming to the front must not queue a block intent while monitoring
        // runs.
        EventBus.getDefault().post(new AccessibilityTopActivityPackageNameEvent(details.getPackageName(), details.getClassName()));
        assertNull(PcpServiceTest.nextStarted(app, "com.calrelix.pcpchild.BLOCK_APP"));
        service.withIntent(new Intent(PcpService.ACTION_SERVICE_STOP)).startCommand(0, 2).destroy();

        // With an empty package set and the policy still enabled, the app settings list has no
        // rows.
        app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).edit().putStringSet("packages", new HashSet<String>()).commit();
        tapRow(R.string.app_setting, 1);
        apps = (ListView) Robolectric.buildActivity(AppSettingActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.setting_list_view);
        assertEquals(0, apps.getCount());
    }

    /**
     * Registers a component with one filter of the given action and category, adding a data scheme
     * only when one is given, as the details page needs package.
     */
    private void addActivity(ComponentName component, String action, String category, String scheme) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        spm.addIntentFilterForActivity(component, filter);
    }
}
