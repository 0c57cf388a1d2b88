/*
 * A Robolectric smoke test: the application object must be the MdmApp singleton, must register a
 * receiver for the preferred-activity action, and must leave the platform service unbound when its
 * package is absent.
 */
package com.calrelix.emdm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.business.BusinessMobileControlSuit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MdmAppTest {

    /** MdmApp starts the suit; without the platform-service app nothing is bound. */
    @Test
    public void startsUnderRobolectric() {
        MdmApp app = (MdmApp) RuntimeEnvironment.getApplication();
        assertSame(app, MdmApp.getInstance());
        assertTrue(shadowOf(app).hasReceiverForIntent(
                new Intent(BusinessMobileControlSuit.ACTION_PREFERRED_ACTIVITY_CHANGED)));
        // The host package is missing under Robolectric, so connect returned early, mService is
        // null and putIntSecure falls back to false; table 1 is Settings.Global.
        assertFalse(PlatformService.getInstance().putIntSecure("auto_time", 1, 1));
    }
}
