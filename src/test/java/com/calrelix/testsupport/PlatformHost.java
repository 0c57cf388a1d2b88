/*
 * Makes the platform host service reachable from the app under test inside Robolectric, in an
 * order the connection depends on. The package and its exported service are registered first, then
 * the host is created and its binder mapped to that component, and only then is PlatformService
 * asked to connect. Idling the main looper last runs the connection callback, so connection-driven
 * work has happened before the host is returned to the test.
 */
package com.calrelix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.platformservice.PlatformHostService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Installs the platform-service host (its stand-in, stubs/java) into the Robolectric device the
 * way the real host app would be present: its package with the bound service, and that service's
 * Binder answering bindService. Then connects PlatformService, so EventPlatformServiceConnection
 * CONNECTED has been posted when install() returns.
 */
public final class PlatformHost {

    private PlatformHost() {
    }

    /**
     * The stand-in as it runs here. Robolectric's DevicePolicyManager does not carry out the
     * system-only setActiveAdmin, so that one call goes to its shadow.
     */
    public static class RobolectricPlatformHost extends PlatformHostService {
        @Override
        protected void activateAdmin(DevicePolicyManager pDpm, ComponentName pAdmin) {
            // Records the admin as active on the shadow, so later isAdminActive checks on the same
            // manager return true.
            shadowOf(pDpm).setActiveAdmin(pAdmin);
        }
    }

    /**
     * @return the running host service (its in-memory state can be read from tests)
     */
    public static PlatformHostService install() {
        Application app = RuntimeEnvironment.getApplication();

        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PlatformService.PLATFORM_SERVICE_PACKAGE;
        // FLAG_SYSTEM marks the host package as a system app for any code that checks its flags.
        appInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = PlatformService.PLATFORM_SERVICE_PACKAGE;
        serviceInfo.name = PlatformService.PLATFORM_SERVICE_CLASS;
        serviceInfo.applicationInfo = appInfo;
        // Exported so the service can be bound from the app's own package.
        serviceInfo.exported = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PlatformService.PLATFORM_SERVICE_PACKAGE;
        packageInfo.applicationInfo = appInfo;
        packageInfo.services = new ServiceInfo[]{serviceInfo};
        // Registering the package first means the component named below exists in the package
        // manager by the time connect runs.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        // setupService runs onCreate, so onBind below is called on a created service.
        PlatformHostService host = Robolectric.setupService(RobolectricPlatformHost.class);
        // Every bindService for this component now receives this binder; the connection callback
        // still arrives through the main looper.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PlatformService.PLATFORM_SERVICE_PACKAGE, PlatformService.PLATFORM_SERVICE_CLASS),
                host.onBind(new Intent()));

        PlatformService.getInstance().connect(app);
        // Runs the queued service-connected callback, so the connection event has been posted
        // before returning.
        ShadowLooper.idleMainLooper();
        return host;
    }
}
