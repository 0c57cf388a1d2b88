/*
 * Drives the Launcher activity against a shadow PackageManager and the "white_app_policy"
 * preferences. It checks that the grid shows the whitelisted launchable apps followed by two fixed
 * entries, and that clicking each cell starts the matching activity. installApp makes a package
 * launchable, and openEntry clicks a cell and reads the class of the activity that the click
 * started.
 */
package com.calrelix.emdm.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.GridView;

import com.calrelix.emdm.pcpchild.activity.ActivityAbout;
import com.calrelix.emdm.pcpchild.setting.SettingActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

/** The home screen lists the allowed apps and opens them; its entries open settings and about. */
@RunWith(RobolectricTestRunner.class)
public class ScreensLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installApp(String pkg) {
        // Registers pkg + ".Main" with a MAIN/LAUNCHER filter, so a launcher-intent query finds
        // it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        spm.addIntentFilterForActivity(main, filter);
    }

    private String openEntry(GridView grid, int position) {
        // Clicks with a null view and uses the position as the id as well.
        grid.performItemClick(null, position, position);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsAllowedAppsAndOpensThemAndTheEntries() {
        installApp("com.example.allowed");
        installApp("com.example.denied");
        // Writes the policy straight into preferences: enabled, with only the allowed package, so
        // the denied app must be left out of the grid.
        app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true)
                .putStringSet("packages", Collections.singleton("com.example.allowed")).commit();

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        GridView grid = (GridView) launcher.findViewById(R.id.launcher_app_grid);

        // One allowed app plus the settings and about entries gives 3; including the denied app
        // would have made it 4.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("com.example.allowed.Main", openEntry(grid, 0));
        assertEquals(SettingActivity2.class.getName(), openEntry(grid, 1));
        assertEquals(ActivityAbout.class.getName(), openEntry(grid, 2));
    }
}
