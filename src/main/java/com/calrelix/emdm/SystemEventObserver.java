package com.calrelix.emdm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.calrelix.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches named events to registered handlers. Settings events are watched through a
 * ContentObserver on the URI in mObserverMap, and broadcast events through a receiver for the
 * actions in mFilterList. The first handler for a type starts the listener and the last one to
 * leave stops it. Types in neither table start no listener and reach handlers only through direct
 * notifySubscriber calls.
 */
@SuppressLint("NewApi")
public class SystemEventObserver {

    private static final boolean DEBUG = false;

    public static final String EVENT_SETTING_ALLOW_MOCK_LOCATION = "setting.changed.mock_location";
    public static final String EVENT_SETTING_CHANGED_LOCATION_PROVIDERS_ALLOWED = "setting.changed.location_providers_allowed";
    public static final String EVENT_SETTING_CHANGED_INSTALL_NON_MARKET_APPS = "setting.changed.install_non_market_apps";
    public static final String EVENT_SETTING_CHANGED_PACKAGE_VERIFIER_ENABLED = "setting.changed.package_verifier_enabled";
    public static final String EVENT_SETTING_CHANGED_VISIBLE_PASSWORD = "setting.changed.visible_password";
    public static final String EVENT_SETTING_CHANGED_DATA_ROAMING = "setting.changed.data_roaming";
    public static final String EVENT_SETTING_CHANGED_MOBILE_DATA = "setting.changed.mobile_data";
    public static final String EVENT_SETTING_NETWORK_TIME = "setting.changed.network_time";
    public static final String EVENT_SETTING_NETWORK_TIME_ZONE = "setting.changed.network_time_zone";
    public static final String EVENT_SETTING_BLUETOOTH_STATE = "android.bluetooth.adapter.action.STATE_CHANGED";
    public static final String EVENT_SETTING_CHANGED_BACKUP_ENABLED = "setting.changed.backup_enabled";
    public static final String EVENT_SETTING_CHANGED_AUTOMATIC_RESTORE = "setting.changed.automatic_restore";
    public static final String EVENT_SETTING_CHANGED_AUTO_SYNC = "com.android.sync.SYNC_CONN_STATUS_CHANGED";
    public static final String EVENT_SETTING_BACKGROUND_DATA_CHANGED = "android.net.conn.BACKGROUND_DATA_SETTING_CHANGED";

    public static final String EVENT_APP_INSTALLED = "android.intent.action.PACKAGE_ADDED";
    public static final String EVENT_APP_UNINSTALLED = "android.intent.action.PACKAGE_REMOVED";

    public static final String EVENT_OOC_STATE_CHANGED = "com.calrelix.mdm.action.OOC_STATE_CHANGED";

    public static final String EVENT_DEVICE_ADMIN_ENABLED = "android.app.action.DEVICE_ADMIN_ENABLED";
    public static final String EVENT_DEVICE_ADMIN_DISABLED = "android.app.action.DEVICE_ADMIN_DISABLED";
    public static final String EVENT_DEVICE_ADMIN_PASSWORD_CHANGED = "android.app.action.ACTION_PASSWORD_CHANGED";

    /**
     * Handler lists are plain ArrayLists, so they are only read or changed inside the
     * class-synchronized methods.
     */
    private static final ConcurrentHashMap<String, List<EventHandler>> mSubscribers = new ConcurrentHashMap<String, List<EventHandler>>();
    private static final ConcurrentHashMap<String, MdmSettingsObserver> mObservers = new ConcurrentHashMap<String, MdmSettingsObserver>();
    private static final ConcurrentHashMap<String, MdmBroadcastReceiver> mReceivers = new ConcurrentHashMap<String, MdmBroadcastReceiver>();
    private static final ConcurrentHashMap<String, Uri> mObserverMap = new ConcurrentHashMap<String, Uri>();
    private static final ArrayList<String> mFilterList = new ArrayList<String>();

    static {
        // From API 17 these keys live in Settings.Global, so the URI has to come from the table
        // the running release uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mObserverMap.put(EVENT_SETTING_CHANGED_INSTALL_NON_MARKET_APPS, Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS));
        } else {
            mObserverMap.put(EVENT_SETTING_CHANGED_INSTALL_NON_MARKET_APPS, Settings.Global.getUriFor(Settings.Global.INSTALL_NON_MARKET_APPS));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only added on API 17 and up, so on older releases registering this event starts no
            // observer.
            mObserverMap.put(EVENT_SETTING_CHANGED_PACKAGE_VERIFIER_ENABLED, Settings.Global.getUriFor("package_verifier_enable"));
        }
        mObserverMap.put(EVENT_SETTING_CHANGED_BACKUP_ENABLED, Settings.Secure.getUriFor("backup_enabled"));
        mObserverMap.put(EVENT_SETTING_CHANGED_AUTOMATIC_RESTORE, Settings.Secure.getUriFor("backup_auto_restore"));
        mObserverMap.put(EVENT_SETTING_CHANGED_VISIBLE_PASSWORD, Settings.System.getUriFor(Settings.System.TEXT_SHOW_PASSWORD));

        mObserverMap.put(EVENT_SETTING_CHANGED_LOCATION_PROVIDERS_ALLOWED, Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mObserverMap.put(EVENT_SETTING_CHANGED_DATA_ROAMING, Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING));
        } else {
            mObserverMap.put(EVENT_SETTING_CHANGED_DATA_ROAMING, Settings.Global.getUriFor(Settings.Global.DATA_ROAMING));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before API 17 this reads the System table, using the key name defined on
            // Settings.Global.
            mObserverMap.put(EVENT_SETTING_NETWORK_TIME, Settings.System.getUriFor(Settings.Global.AUTO_TIME));
        } else {
            mObserverMap.put(EVENT_SETTING_NETWORK_TIME, Settings.Global.getUriFor(Settings.Global.AUTO_TIME));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mObserverMap.put(EVENT_SETTING_NETWORK_TIME_ZONE, Settings.System.getUriFor(Settings.Global.AUTO_TIME_ZONE));
        } else {
            mObserverMap.put(EVENT_SETTING_NETWORK_TIME_ZONE, Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE));
        }

        mObserverMap.put(EVENT_SETTING_ALLOW_MOCK_LOCATION, Settings.Secure.getUriFor(Settings.Secure.ALLOW_MOCK_LOCATION));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mObserverMap.put(EVENT_SETTING_CHANGED_MOBILE_DATA, Settings.Secure.getUriFor("mobile_data"));
        } else {
            mObserverMap.put(EVENT_SETTING_CHANGED_MOBILE_DATA, Settings.Global.getUriFor("mobile_data"));
        }

        // These are broadcast actions, not settings keys; each one becomes the IntentFilter action
        // of its own receiver.
        mFilterList.add(EVENT_SETTING_BACKGROUND_DATA_CHANGED);
        mFilterList.add(EVENT_SETTING_BLUETOOTH_STATE);
        mFilterList.add(EVENT_OOC_STATE_CHANGED);
        mFilterList.add(EVENT_SETTING_CHANGED_AUTO_SYNC);
    }

    public static class Event {
        public final String eventType;
        public final Object eventData;

        public Event(String eventType, Object eventData) {
            this.eventType = eventType;
            this.eventData = eventData;
        }
    }

    public interface EventHandler {
        void handleEvent(Event ev);
    }

    /**
     * Adding a handler already in the list does nothing. The register helpers skip types that
     * already have a listener, so each type gets at most one observer and one receiver. MdmApp
     * must already hold an instance, because its application context owns the listeners.
     */
    public synchronized static void registerEvent(String eventType, EventHandler eventHandler) {

        boolean startListen = false;
        List<EventHandler> list = mSubscribers.get(eventType);
        if (null == list) {
            ArrayList<EventHandler> l = new ArrayList<EventHandler>();
            l.add(eventHandler);
            mSubscribers.put(eventType, l);
            startListen = true;

        } else if (!list.contains(eventHandler)) {
            list.add(eventHandler);
            mSubscribers.put(eventType, list);
            startListen = true;
        }

        if (startListen) {
            registerObserver(MdmApp.getInstance().getApplication(), eventType);
            registerReceiver(MdmApp.getInstance().getApplication(), eventType);
        }
    }

    /**
     * An unknown type or absent handler changes nothing; removing the last handler stops that
     * type's listeners.
     */
    public synchronized static void unregisterEvent(String eventType, EventHandler eventHandler) {
        List<EventHandler> list = mSubscribers.get(eventType);
        if (null != list) {
            list.remove(eventHandler);
            if (list.size() == 0) {
                mSubscribers.remove(eventType);

                unregisterObserver(eventType);
                unregisterReceiver(eventType);
            } else {
                mSubscribers.put(eventType, list);
            }
        }
    }

    private synchronized static List<EventHandler> getSubscriber(String eventType) {
        return mSubscribers.get(eventType);
    }

    /**
     * A null or empty type is ignored. Handlers run while the class lock is held. A handler that
     * registers or unregisters the same type during dispatch changes the list being iterated and
     * throws ConcurrentModificationException.
     */
    public synchronized static void notifySubscriber(String eventType, Object object) {
        if (TextUtils.isEmpty(eventType)) {
            return;
        }

        List<EventHandler> list = getSubscriber(eventType);
        if (null != list) {
            for (EventHandler eventHandler : list) {
                // Each handler gets its own Event instance.
                eventHandler.handleEvent(new Event(eventType, object));
            }
        }
    }

    private static class MdmSettingsObserver extends ContentObserver {
        private final Context mContext;
        private final String mAction;

        public MdmSettingsObserver(Context context, String action) {
            // A null Handler makes onChange arrive on a binder thread instead of being posted to a
            // Looper.
            super(null);
            mContext = context;
            mAction = action;
        }

        public void startObserving(Uri uri) {
            final ContentResolver cr = mContext.getContentResolver();
            // With notifyForDescendants set to false, only changes to this exact URI are reported.
            cr.registerContentObserver(uri, false, this);
        }

        public void stopObserving() {
            final ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Settings events carry no data, so subscribers have to read the current value
            // themselves.
            SystemEventObserver.notifySubscriber(mAction, null);
        }

    }

    private static class MdmBroadcastReceiver extends BroadcastReceiver {
        private final Context mContext;
        private final String mAction;

        public MdmBroadcastReceiver(Context context, String action) {
            mContext = context;
            mAction = action;
        }

        public void startObserving() {
            IntentFilter intentFilter = new IntentFilter(mAction);
            // With no Handler given, onReceive runs on the main thread.
            mContext.registerReceiver(this, intentFilter);
        }

        public void stopObserving() {
            // unregisterReceiver throws if this receiver was never registered; it is only reached
            // for receivers whose startObserving already ran.
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast events carry the received Intent as eventData.
            SystemEventObserver.notifySubscriber(mAction, intent);
        }

    }

    private synchronized static void registerObserver(Context context, String action) {
        final Uri uri = mObserverMap.get(action);
        // At most one observer per action, so a repeat registration does not double the
        // notifications.
        if ((null != uri) && (null == mObservers.get(action))) {
            MdmSettingsObserver o = new MdmSettingsObserver(context, action);
            mObservers.put(action, o);
            o.startObserving(uri);
        }
    }

    private synchronized static void unregisterObserver(String action) {
        MdmSettingsObserver o = mObservers.get(action);
        if (null != o) {
            LogUtil.log("Event is " + action + " is removed from monitor in observer.");
            mObservers.remove(action);
            o.stopObserving();
        }
    }

    private synchronized static void registerReceiver(Context context, String action) {
        // Only actions in mFilterList get a receiver; for every other type this does nothing.
        if (mFilterList.contains(action)) {
            if (null == mReceivers.get(action)) {
                LogUtil.log("Event is " + action + " is monitored in filter.");
                MdmBroadcastReceiver o = new MdmBroadcastReceiver(context, action);
                mReceivers.put(action, o);
                o.startObserving();
            }
        }
    }

    private synchronized static void unregisterReceiver(String action) {
        MdmBroadcastReceiver o = mReceivers.get(action);
        if (null != o) {
            LogUtil.log("Event is " + action + " is removed from monitor in filter.");
            mReceivers.remove(action);
            o.stopObserving();
        }
    }
}
