/*
 * Sets up a registered device in the normal stage, with an active admin and a file in app storage,
 * then drives ActivityEmergencyUnlock with a wrong password and then the right one. A wrong entry
 * must show an error toast and change nothing. The right entry must undo enrollment: registration
 * cleared, stage reset, admin removed, data deleted, and a last broadcast asking for a retire
 * erase, after which the activity finishes.
 */
package com.calrelix.emdm.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Emergency unlock with the lock password the MDM set. */
@RunWith(RobolectricTestRunner.class)
public class ScreensEmergencyUnlockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wrongPasswordRefusedRightPasswordRetiresThePhone() throws Exception {
        // commit rather than apply, so the password is on disk before the activity reads it.
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("lock_password", "2468").commit();
        Configuration.setRegistered(true);
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "com.calrelix.emdm.MdmDeviceAdminReceiver");
        // Marked active so the test can show the unlock removes it.
        shadowOf(dpm).setActiveAdmin(admin);
        File data = new File(app.getFilesDir(), "data.txt");
        // Its deletion later proves the unlock wipes app files.
        assertTrue(data.createNewFile());

        ActivityEmergencyUnlock unlock = Robolectric.buildActivity(ActivityEmergencyUnlock.class).setup().get();
        EditText password = (EditText) unlock.findViewById(R.id.etPassword);
        password.setText("1357");
        unlock.findViewById(R.id.btnUnlock).performClick();
        // A mismatch must leave registration and the activity untouched.
        assertEquals(app.getString(R.string.toast_check_unlock_password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Configuration.hasRegistered());
        assertFalse(unlock.isFinishing());

        // Surrounding spaces still unlock, so the entered password is trimmed before comparison.
        password.setText(" 2468 ");
        unlock.findViewById(R.id.btnUnlock).performClick();
        assertEquals(app.getString(R.string.toast_emergency_unlock_succeed), ShadowToast.getTextOfLatestToast());
        assertFalse(Configuration.hasRegistered());
        assertEquals(StageUtil.STAGE_NONE, StageUtil.getCurrStage(app));
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(data.exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so other broadcasts may be sent earlier as long as
        // the erase request comes last.
        Intent erase = sent.get(sent.size() - 1);
        assertEquals("com.calrelix.mdm.action.SELECT_ERASE", erase.getAction());
        assertTrue(erase.getBooleanExtra("is_retire_device", false));
        assertTrue(unlock.isFinishing());
    }
}
