/*
 * Checks that CommonWindowUtil's open-accessibility overlay appears at most once while the
 * accessibility service is off, and that each of its two buttons removes it. The negative button
 * only hides it and clears isShown; the positive button also starts the system accessibility
 * settings screen and the tips service. Started activities and services are read from the shadow
 * application's queues, so those queues are drained first.
 */
package com.calrelix.pekallandroidutility.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.calrelix.pekallandroidutility.R;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The open-accessibility overlay while the accessibility service is off. */
@RunWith(RobolectricTestRunner.class)
public class CommonWindowUtilTest {

    @Test
    public void overlayShownOnceAndHiddenByEitherButton() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Drain any activity and service starts queued earlier, so the later getNext calls see
        // only what the buttons cause.
        while (shadowApp.getNextStartedActivity() != null) { }
        while (shadowApp.getNextStartedService() != null) { }
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();

        CommonWindowUtil.checkAndShowOpenAccessibilityDialog();
        // A second call while the overlay is up adds nothing, so the views grow by exactly one.
        CommonWindowUtil.checkAndShowOpenAccessibilityDialog();
        List<View> views = windows.getViews();
        assertEquals(before + 1, views.size());

        views.get(before).findViewById(R.id.negativeBtn).performClick();
        assertEquals(before, windows.getViews().size());
        assertFalse(CommonWindowUtil.isShown);
        // The negative button starts no activity.
        assertNull(shadowApp.getNextStartedActivity());

        // Showing again works because the negative click reset isShown.
        CommonWindowUtil.checkAndShowOpenAccessibilityDialog();
        windows.getViews().get(before).findViewById(R.id.positiveBtn).performClick();
        assertEquals(before, windows.getViews().size());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowApp.getNextStartedActivity().getAction());
        Intent tips = shadowApp.getNextStartedService();
        assertEquals(AccessibilityTipsServer.class.getName(), tips.getComponent().getClassName());
        assertEquals("action.open_accessiblity_tips", tips.getAction());
        // The tips intent carries activity_from -1, which differs from the 0 default passed here,
        // so this fails if the extra is absent.
        assertEquals(-1, tips.getIntExtra("activity_from", 0));
    }
}
