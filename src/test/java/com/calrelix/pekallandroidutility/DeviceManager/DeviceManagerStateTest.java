package com.calrelix.pekallandroidutility.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.calrelix.common.config.Configuration;
import com.calrelix.pekallandroidutility.utility.UtilDataClean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Device-admin reactivation and the data wipe of an emergency unlock. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerStateTest {

    @Test
    public void reactivationNeededOnlyWhenRegisteredAndAdminInactive() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, "com.calrelix.emdm.MdmDeviceAdminReceiver");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        assertFalse(DeviceManagerState.needReactiveAdminManager(context));
        Configuration.setRegistered(true);
        assertTrue(DeviceManagerState.needReactiveAdminManager(context));
        shadowOf(dpm).setActiveAdmin(admin);
        assertFalse(DeviceManagerState.needReactiveAdminManager(context));

        DeviceManagerState.removeActiveAdmin();
        assertTrue(DeviceManagerState.needReactiveAdminManager(context));
    }

    @Test
    public void cleanSelfDataRemovesPrefsDatabasesAndFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Configuration.setRegistered(true);
        context.openOrCreateDatabase("test.db", Context.MODE_PRIVATE, null).close();
        File dir = new File(context.getFilesDir(), "log");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "location.log")).close();

        UtilDataClean.cleanSelfData();

        assertFalse(Configuration.hasRegistered());
        assertEquals(0, context.databaseList().length);
        assertEquals(0, context.getFilesDir().list().length);
    }
}
