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
        int i = 0;
        while (((SettingItem) list.getAdapter().getItem(i)).title != title) {
            i++;
        }
        return i;
    }

    private boolean checked(int title) {
        return ((SettingItem) list.getAdapter().getItem(position(title))).checked;
    }

    private void tapSwitch(int title) {
        list.getAdapter().getView(position(title), null, list).findViewById(R.id.setting_item_switch).performClick();
    }

    private void tapRow(int title, int times) {
        for (int i = 0, pos = position(title); i < times; i++) {
            list.performItemClick(null, pos, pos);
        }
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
        assertTrue(checked(R.string.wifi_setting));
        assertFalse(checked(R.string.bluetooth_setting));
        assertTrue(checked(R.string.mobile_network_setting));

        tapSwitch(R.string.wifi_setting);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(checked(R.string.wifi_setting));

        tapSwitch(R.string.mobile_network_setting);
        assertEquals(0, Settings.Global.getInt(cr, "mobile_data", -1));
        assertFalse(checked(R.string.mobile_network_setting));
    }

    @Test
    public void rowsHeadersAndVersionMenu() {
        SettingActivity2 settings = open();

        tapRow(R.string.wifi_setting, 1);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        tapRow(R.string.setting_system_title, 3);
        assertEquals("com.calrelix.emdm.emergencyunlock", shadowOf(app).getNextStartedActivity().getAction());
        tapRow(R.string.setting_persona_title, 3);
        assertEquals(ActivityLocationLog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(settings).clickMenuItem(R.id.version_info);
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
    }
}
