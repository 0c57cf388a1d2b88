package com.calrelix.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings kept in prefs "configuration": stages, registration, device id, server URL. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void registrationFinishesOnlyInClassOrNormalStage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, StageUtil.getCurrStage(context));
        assertFalse(StageUtil.isRegisterFinishFromStage(context));
        StageUtil.setStage(context, 30);
        assertFalse(StageUtil.isRegisterFinishFromStage(context));
        for (int stage : new int[] {10, 20}) {
            StageUtil.setStage(context, stage);
            assertEquals(stage, StageUtil.getCurrStage(context));
            assertTrue(StageUtil.isRegisterFinishFromStage(context));
        }
    }

    @Test
    public void clearingRegistrationKeepsDeviceUuidAndServer() {
        assertEquals("http://127.0.0.1:8090", Configuration.getMDMServerUrl());
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE)
                .edit().putString("mdm_server_url", "http://127.0.0.1:1234").commit();
        assertEquals("http://127.0.0.1:1234", Configuration.getMDMServerUrl());

        String uuid = Configuration.getDeviceUuid();
        assertEquals(36, uuid.length());
        assertEquals(uuid, Configuration.getDeviceUuid());

        Configuration.setRegistered(true);
        assertTrue(Configuration.hasRegistered());
        Configuration.clearInternalRegistered();
        assertFalse(Configuration.hasRegistered());
        assertEquals(uuid, Configuration.getDeviceUuid());
        assertEquals("http://127.0.0.1:1234", Configuration.getMDMServerUrl());
    }
}
