/*
 * Robolectric tests for PcpKeyguardActivity. The screen shows an app grid built from AllowApps
 * rows that have a launchable activity, plus a browser entry, and two contact grids filled from
 * the white contacts policy. Each test seeds data, opens the screen with keyguard(), then changes
 * the data and checks that the grids follow once the refresh broadcast or redeployed policy is
 * handled on the main looper.
 */
package com.calrelix.emdm.pcpchild.keyguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calrelix.emdm.browser.BrowserActivity;
import com.calrelix.emdm.database.AllowAppsDao;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcp.bean.ContactBean;
import com.calrelix.emdm.pcpchild.PcpKeyguardActivity;
import com.calrelix.emdm.pcpchild.Utility;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The class-time keyguard. */
@RunWith(RobolectricTestRunner.class)
public class KeyguardTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private PcpKeyguardActivity keyguard() {
        // setup takes the activity to resumed; idling the main looper then runs work posted during
        // that, such as filling the grids, before the test reads them.
        PcpKeyguardActivity activity = Robolectric.buildActivity(PcpKeyguardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AllowApps allow(String pkg) {
        // Name and package are both pkg, so the row needs no separate label.
        AllowApps app = new AllowApps();
        app.setAppName(pkg);
        app.setPackageName(pkg);
        return app;
    }

    private static ContactBean contact(String name, String phone, boolean emergency) {
        ContactBean bean = new ContactBean(name, phone);
        // isEmergency decides whether the contact goes to the emergency grid or the family grid.
        bean.isEmergency = emergency;
        return bean;
    }

    @Test
    public void appGridShowsInstalledAllowedAppsAndBrowserAndOpensThem() {
        ComponentName main = new ComponentName("com.allowed", "com.allowed.Main");
        // com.allowed gets a MAIN/LAUNCHER filter, so it counts as installed and launchable;
        // com.not.installed has no activity, so of the two rows only one becomes a cell, and the
        // browser entry makes the count 2.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        AllowAppsDao dao = DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao();
        dao.insert(allow("com.allowed"));
        dao.insert(allow("com.not.installed"));

        PcpKeyguardActivity activity = keyguard();
        GridView grid = activity.findViewById(R.id.app_list);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_useable_app_tips).getVisibility());

        // Position 0 is the allowed app and position 1 the browser entry.
        grid.performItemClick(null, 0, 0);
        assertEquals("com.allowed", shadowOf(activity).getNextStartedActivity().getPackage());
        grid.performItemClick(null, 1, 1);
        assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Nothing left that can be opened (not even this app): the tip shows after the refresh.
        dao.deleteAll();
        // The app's own package is removed too, so the browser cell also goes and the count can
        // reach 0.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        // The broadcast asks the app fragment to reload; idling delivers it before the count is
        // read.
        app.sendBroadcast(new Intent(AppFragment.RERESH_ALLOW_APPS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_useable_app_tips).getVisibility());
    }

    @Test
    public void contactGridsSplitFamilyAndEmergencyAndFollowPcpStore() {
        // One family and one emergency contact give each grid one cell, and the emergency cell
        // shows its name and phone.
        Utility.Contacts.deployWhiteContactsPolicy(app, Arrays.asList(
                contact("Mom", "111", false), contact("Police", "110", true)));
        PcpKeyguardActivity activity = keyguard();
        GridView family = activity.findViewById(R.id.gv_family);
        GridView emergency = activity.findViewById(R.id.gv_emergency);
        assertEquals(1, family.getAdapter().getCount());
        View cell = emergency.getAdapter().getView(0, null, emergency);
        assertEquals("Police", ((TextView) cell.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("110", ((TextView) cell.findViewById(R.id.contact_phone)).getText().toString());

        // Redeploying without an emergency contact makes the counts 2 and 0 once the looper runs,
        // without reopening the screen.
        Utility.Contacts.deployWhiteContactsPolicy(app, Arrays.asList(
                contact("Mom", "111", false), contact("Dad", "112", false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, family.getAdapter().getCount());
        assertEquals(0, emergency.getAdapter().getCount());
    }
}
