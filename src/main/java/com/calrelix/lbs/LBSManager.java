package com.calrelix.lbs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.calrelix.emdm.pcpchild.log.FileUtil;

import java.util.Locale;

/**
 * Location updates from the GPS and network providers while started; every fix is appended to
 * the "location" log. Without the location permission start only marks the manager started, and
 * ensure requests the updates once the permission has been granted.
 */
public class LBSManager implements LocationListener {
    private static final String TAG = "LBSManager";
    private static final String LOG_NAME = "location";
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 0;

    private static LBSManager sInstance;

    private final Context mContext;
    private boolean mStarted;
    private boolean mRequesting;

    private LBSManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * One instance per application context.
     */
    public static synchronized LBSManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new LBSManager(context);
        }
        return sInstance;
    }

    public synchronized void start() {
        mStarted = true;
        requestUpdates();
    }

    public synchronized void stop() {
        mStarted = false;
        if (mRequesting) {
            getLocationManager().removeUpdates(this);
            mRequesting = false;
        }
    }

    public synchronized void ensure() {
        if (mStarted) {
            requestUpdates();
        }
    }

    private void requestUpdates() {
        if (mRequesting) {
            return;
        }
        if (mContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no location permission");
            return;
        }
        LocationManager lm = getLocationManager();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.getAllProviders().contains(provider)) {
                lm.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
                mRequesting = true;
            }
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        FileUtil.WriteLog(String.format(Locale.US, "%s %.6f,%.6f %.0fm", location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy()), LOG_NAME);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
