/*
 * Every privileged request goes through the same path: read the cached Binder proxy, call it, and
 * turn a missing proxy or a RemoteException into a fallback value. connect binds once through the
 * application context. The ServiceConnection callbacks then set or clear the volatile mService and
 * post a connection event on the default EventBus, which is how other code learns when calls will
 * start working. Each method copies mService into a local first, so a disconnect on another thread
 * between the null check and the call cannot cause a NullPointerException. Nothing enforces call
 * order: a call made before onServiceConnected simply returns its fallback.
 */
package com.gartavik.mobilecontrolsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Client of the platform service: a separate, system-signed app that does the privileged work
 * (secure settings, preferred activities, package state, device admin...). Each call goes over
 * the Binder of its bound service; while it is not connected, or when a call fails, calls do
 * nothing and return the default or false.
 */
public class PlatformService {

    /** Package of the platform-service app. */
    public static final String PLATFORM_SERVICE_PACKAGE = "com.gartavik.platformservice";
    /** Its bound service. */
    public static final String PLATFORM_SERVICE_CLASS = "com.gartavik.platformservice.PlatformHostService";

    /**
     * Created on first use; getInstance is synchronized so two threads calling it first still
     * share one instance. That matters because the binding belongs to the mConnection of the
     * instance that called connect, and any other instance would stay disconnected.
     */
    private static PlatformService sInstance;

    /**
     * Written by the connection callbacks on the main thread and read by callers on any thread,
     * hence volatile; null means not connected.
     */
    private volatile IPlatformService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw IBinder into the typed proxy that every wrapper below calls.
            mService = IPlatformService.Stub.asInterface(service);
            EventBus.getDefault().post(new EventPlatformServiceConnection(EventPlatformServiceConnection.State.CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so calls fall back to their defaults until Android reconnects and
            // onServiceConnected runs again.
            mService = null;
            EventBus.getDefault().post(new EventPlatformServiceConnection(EventPlatformServiceConnection.State.DISCONNECTED));
        }
    };

    public static synchronized PlatformService getInstance() {
        if (sInstance == null) {
            sInstance = new PlatformService();
        }
        return sInstance;
    }

    /**
     * Whether the platform-service app is installed on this device.
     */
    public static boolean isPlatformServiceInstalled(Context pContext) {
        // getPackageInfo throws NameNotFoundException when the package is absent; flags 0 asks for
        // no extra detail, only whether it exists.
        try {
            pContext.getPackageManager().getPackageInfo(PLATFORM_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Binds the platform service when it is installed. The binding stays for the life of the
     * process; Android reconnects it after the host restarts, and each (re)connection posts
     * CONNECTED.
     */
    public void connect(Context pContext) {
        // Dropped before the install check, so if the host app has been removed, calls fall back
        // instead of using an old proxy.
        mService = null;
        if (!isPlatformServiceInstalled(pContext)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PLATFORM_SERVICE_PACKAGE, PLATFORM_SERVICE_CLASS));
        // The application context keeps the binding from being tied to an Activity's lifetime;
        // BIND_AUTO_CREATE starts the host service if it is not running.
        pContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * @param pTable 0 Settings.Secure, 1 Settings.Global, 2 Settings.System
     */
    public int getIntSecure(String pKey, int pDefault, int pTable) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.getIntSecure(pKey, pDefault, pTable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Reached both when disconnected and when the remote call threw, so the caller cannot tell
        // these apart from a stored value equal to pDefault.
        return pDefault;
    }

    /**
     * @param pTable 0 Settings.Secure, 1 Settings.Global, 2 Settings.System
     */
    public boolean putIntSecure(String pKey, int pValue, int pTable) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.putIntSecure(pKey, pValue, pTable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // false covers three cases: not connected, a RemoteException, or the service itself
        // answering false.
        return false;
    }

    public boolean addPreferredActivity(IntentFilter pFilter, int pMatch, ComponentName[] pSet, ComponentName pActivity) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.addPreferredActivity(pFilter, pMatch, pSet, pActivity);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void clearPackagePreferredActivities(String pPackageName) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                // Void wrappers give the caller no sign of whether the request was carried out.
                service.clearPackagePreferredActivities(pPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setApplicationEnabledSetting(String pPackageName, boolean pEnabled) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                service.setApplicationEnabledSetting(pPackageName, pEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void forceStopPackage(String pPackageName) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                service.forceStopPackage(pPackageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * null while not connected.
     */
    public List<ActivityManager.RecentTaskInfo> getRecentTasks(int pMaxNum, int pFlags) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.getRecentTasks(pMaxNum, pFlags);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // null stands only for disconnected or failed; an empty list can come only from the
        // service.
        return null;
    }

    /**
     * null while not connected.
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.getRunningAppProcesses();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean setAccessibilityServiceEnabled(ComponentName pService, boolean pEnabled) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.setAccessibilityServiceEnabled(pService, pEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setActiveAdmin(ComponentName pAdmin, boolean pEnabled) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.setActiveAdmin(pAdmin, pEnabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * @param pKey a UserManager.DISALLOW_* restriction
     */
    public void setUserRestriction(String pKey, boolean pValue) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                service.setUserRestriction(pKey, pValue);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUninstallBlocked(String pPackageName, boolean pBlocked) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                service.setUninstallBlocked(pPackageName, pBlocked);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the APK to the platform service to install without asking the user.
     *
     * @return false when not connected or when the service could not start the install
     */
    public boolean installPackage(String pApkPath) {
        IPlatformService service = mService;
        if (service != null) {
            try {
                return service.installPackage(pApkPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
