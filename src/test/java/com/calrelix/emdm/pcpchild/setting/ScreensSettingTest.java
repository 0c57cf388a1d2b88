package com.calrelix.emdm.pcpchild.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Switch;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.activity.ActivityLocationLog;
import com.calrelix.testsupport.PlatformHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ListView list;

    private SettingActivity2 open() {
        SettingActivity2 settings = Robolectric.buildActivity(SettingActivity2.class).setup().get();
        list = (ListView) settings.findViewById(R.id.setting_list_view);
        return settings;
    }

    private int position(int title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem) list.getAdapter().getItem(i)).title == title) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private SettingItem item(int title) {
        return (SettingItem) list.getAdapter().getItem(position(title));
    }

    private void tapSwitch(int title) {
        int pos = position(title);
        ((Switch) list.getAdapter().getView(pos, null, list).findViewById(R.id.setting_item_switch)).performClick();
    }

    private void tapRow(int title) {
        int pos = position(title);
        list.performItemClick(null, pos, pos);
    }

    @Test
    public void switchesFollowTheRadios() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        PlatformHost.install();
        ContentResolver cr = app.getContentResolver();
        Settings.Global.putInt(cr, "mobile_data", 1);

        open();
        assertTrue(item(R.string.wifi_setting).checked);
        assertFalse(item(R.string.bluetooth_setting).checked);
        assertTrue(item(R.string.mobile_network_setting).checked);

        tapSwitch(R.string.wifi_setting);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(item(R.string.wifi_setting).checked);

        tapSwitch(R.string.mobile_network_setting);
        assertEquals(0, Settings.Global.getInt(cr, "mobile_data", -1));
        assertFalse(item(R.string.mobile_network_setting).checked);
    }

    @Test
    public void rowsHeadersAndVersionMenu() {
        SettingActivity2 settings = open();

        tapRow(R.string.wifi_setting);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        for (int i = 0; i < 3; i++) {
            tapRow(R.string.setting_system_title);
        }
        assertEquals("com.calrelix.emdm.emergencyunlock", shadowOf(app).getNextStartedActivity().getAction());
        for (int i = 0; i < 3; i++) {
            tapRow(R.string.setting_persona_title);
        }
        assertEquals(ActivityLocationLog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(settings).clickMenuItem(R.id.version_info);
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
    }
}
