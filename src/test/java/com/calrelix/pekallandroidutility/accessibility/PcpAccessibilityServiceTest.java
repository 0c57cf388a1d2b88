/*
 * Checks that the accessibility service reports its connection state and the foreground window's
 * package over the default EventBus, and that the tips service adds and removes overlay views. The
 * test subscribes itself to the bus, so every posted event lands in mEvents in post order and the
 * assertions read events by index. Overlay effects are measured as changes in the shadow window
 * manager's view list against its size before each action, since other views may already be
 * present.
 */
package com.calrelix.pekallandroidutility.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.calrelix.pekallandroidutility.R;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;
import com.calrelix.pekallandroidutility.utility.CommonWindowUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/** The accessibility service's reports and the tips overlays that follow them. */
@RunWith(RobolectricTestRunner.class)
public class PcpAccessibilityServiceTest {

    /**
     * Events received by the two subscribers, in arrival order; in the first test index 0 is the
     * connect event, 1 the top-package event and 2 the disconnect event. JUnit builds a new
     * instance per test, so the list starts empty each time.
     */
    private final List<Object> mEvents = new ArrayList<Object>();
    /**
     * Shadow of the application's window manager; its getViews() lists the views currently added,
     * which is how overlays are counted.
     */
    private ShadowWindowManagerImpl mWindows;

    @Subscribe
    public void onEvent(AccessibilityConnectStateChangedEvent e) { mEvents.add(e); }

    @Subscribe
    public void onEvent(AccessibilityTopActivityPackageNameEvent e) { mEvents.add(e); }

    @Before
    public void setUp() {
        // Registering before any service call lets events posted during the test reach this
        // instance; tearDown unregisters so the default bus keeps no stale subscriber across
        // tests.
        EventBus.getDefault().register(this);
        mWindows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void connectionAndTopWindowAreReported() {
        PcpAccessibilityService service = Robolectric.setupService(PcpAccessibilityService.class);
        // setupService has already run onCreate; onServiceConnected is called directly to drive
        // the path that sets the connected flag and posts the connected event.
        service.onServiceConnected();
        assertTrue(PcpAccessibilityService.isServiceConnected());
        assertTrue(((AccessibilityConnectStateChangedEvent) mEvents.get(0)).isConnected());

        // While the service is on, no open-accessibility overlay.
        int before = mWindows.getViews().size();
        // With the service connected this call adds no view, so the window count stays at before.
        CommonWindowUtil.checkAndShowOpenAccessibilityDialog();
        assertEquals(before, mWindows.getViews().size());

        // A window-state change carries the package and class of the new foreground window; the
        // service posts that package and also keeps the event on the BusinessAccessibility
        // subject, both read back below.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        event.setClassName("com.example.game.MainActivity");
        service.onAccessibilityEvent(event);
        AccessibilityTopActivityPackageNameEvent top = (AccessibilityTopActivityPackageNameEvent) mEvents.get(1);
        assertEquals("com.example.game", top.getPkgName());
        assertEquals("com.example.game", BusinessAccessibility.getInstance().getPcpAccessibilitySubject()
                .getAccessibilityEvent().getPackageName());

        // Unbinding clears the connected flag and posts a second connect-state event carrying
        // false, which lands at index 2.
        service.onUnbind(new Intent());
        assertFalse(PcpAccessibilityService.isServiceConnected());
        assertFalse(((AccessibilityConnectStateChangedEvent) mEvents.get(2)).isConnected());
    }

    @Test
    public void tipsServerShowsAndRemovesItsViews() {
        // Created but not started, so each startCommand below delivers one intent with its own
        // increasing start id.
        ServiceController<AccessibilityTipsServer> tips = Robolectric.buildService(AccessibilityTipsServer.class).create();
        int before = mWindows.getViews().size();

        // Opening the tips with activity_from 2 adds one view at index before, whose title is
        // checked to contain the app's name.
        tips.withIntent(new Intent("action.open_accessiblity_tips").putExtra("activity_from", 2)).startCommand(0, 1);
        View bar = mWindows.getViews().get(before);
        assertTrue(((TextView) bar.findViewById(R.id.tvTitle)).getText().toString().contains("PCP"));
        // Switching the service on replaces the bar with the auto-register steps.
        EventBus.getDefault().post(new AccessibilityConnectStateChangedEvent(true));
        // The count is still before + 1, so the connect event replaced the bar with the steps view
        // at the same index rather than adding beside it.
        assertEquals(before + 1, mWindows.getViews().size());
        View steps = mWindows.getViews().get(before);
        TextView over = (TextView) steps.findViewById(R.id.over_tips);

        // Step 1 hides over_tips and step 2 fills it with auto_register_tips_over; the same
        // TextView reference is checked after each command, so both updates act on the steps view
        // already on screen.
        tips.withIntent(new Intent("action.update_auto_register_tips").putExtra("update_step", 1)).startCommand(0, 2);
        assertEquals(View.GONE, over.getVisibility());
        tips.withIntent(new Intent("action.update_auto_register_tips").putExtra("update_step", 2)).startCommand(0, 3);
        assertEquals(bar.getContext().getString(R.string.auto_register_tips_over), over.getText().toString());

        // remove_all_views brings the window count back to its starting value; destroy then ends
        // the service's lifecycle.
        tips.withIntent(new Intent("action.remove_all_views")).startCommand(0, 4);
        assertEquals(before, mWindows.getViews().size());
        tips.destroy();
    }
}
