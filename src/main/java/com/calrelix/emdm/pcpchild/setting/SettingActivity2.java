/*
 * Builds a settings screen that lists three titled sections of device settings: Wi-Fi, Bluetooth
 * and mobile-data switches, then entries that open system or vendor settings pages. init() fills
 * the adapter and a map from each item's title string resource to an OnSettingItemAction, and
 * onItemClick looks up that map to launch intents. Switch toggles arrive through the adapter's
 * callback, which changes the radio, writes the outcome into the matching SettingItem and redraws
 * the list. Mobile-data state is read and written through PlatformService when it is installed, or
 * otherwise by reflection on ConnectivityManager, and is re-read after a delay, on start and on
 * focus. Tapping a section title three times within three seconds opens one of two hidden screens.
 */
package com.calrelix.emdm.pcpchild.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.DeviceUtils;
import com.calrelix.emdm.pcpchild.SimCardUtils;
import com.calrelix.emdm.pcpchild.activity.ActivityLocationLog;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own list click listener for the entries and its own view click listener for the
 * custom action bar layout.
 */
public class SettingActivity2 extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private static final String TAG = "SettingActivity2";

    /**
     * Returned by onCreateOptionsMenu, so the inflated menu holding the version entry is shown
     * while this is true.
     */
    private static final boolean SHOW_VERSION_MENU = true;
    /**
     * Action string for the application settings entry; that entry is launched without the
     * new-task flags.
     */
    private static final String ACTION_LAUNCH_APP_SETTING = "pcp.action.LAUNCH_APP_SETTING";

    /**
     * Delay in milliseconds before the mobile-data switch is re-read after a toggle, giving the
     * change time to take effect.
     */
    private static final int DELAY_UPDATE_MOBILE_NETWORK_STATE = 1000;
    private static final String METHOD_SET_MOBILE_NETWORK = "setMobileDataEnabled";
    private static final String METHOD_GET_MOBILE_NETWORK = "getMobileDataEnabled";

    private Context mContext;

    private ListView mListView;
    private SettingListAdapter mAdapter;

    /**
     * Section-title taps counted within the current three-second window; reset to 0 by a launch or
     * by mClickHandler when the window closes.
     */
    private int mClickCount;
    /**
     * Title resource of the most recently tapped section title, read by mClickHandler.
     */
    private int mCurrentItem;
    /**
     * True while a three-second counting window is open, so only the first tap in a window
     * schedules the closing message.
     */
    private boolean mIsStartCount = false;

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectManager;
    private TelephonyManager mTelephonyManager;

    private boolean mSupportDualSimCard;
    private boolean mSupportBluetooth;

    private SettingItem mWifiSettingItem;
    private SettingItem mBluetoothSettingItem;

    /**
     * Kept so updateMobileNetworkState and the switch callback can change this item's checked flag
     * without searching the list.
     */
    private SettingItem mMobileNetowrkSettingItem;

    /**
     * Maps a title string resource id to the action run when the item with that title is clicked;
     * filled in init and read in onItemClick.
     */
    private SparseArray<OnSettingItemAction> mSettingItemActionMap = new SparseArray<SettingActivity2.OnSettingItemAction>();

    private Handler mHandler;

    /**
     * Message code handled by mHandler to re-read mobile-data state and redraw the list.
     */
    private static final int MSG_UPDATE_MOBILE_NETWORK_STATE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.setting_action_bar);

        // Created before the adapter so that mobile-data toggles can post the delayed refresh
        // through it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UPDATE_MOBILE_NETWORK_STATE) {
                    updateMobileNetworkState();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.setting_action_bar_layout);
        actionBarLayout.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.setting_list_view);
        // The adapter callback reports a switch change by the item's title resource; each branch
        // turns a radio on or off and picks the SettingItem to update.
        mAdapter = new SettingListAdapter(this) {
            @Override
            public void onSwitchButtonCheckedChanged(Switch switchButton, int title, boolean checked) {
                boolean result = false;
                SettingItem settingItem = null;

                if (title == R.string.wifi_setting) {
                    // setWifiEnabled returns false when the request is refused, which makes the
                    // code below flip the switch back.
                    result = mWifiManager.setWifiEnabled(checked);
                    settingItem = mWifiSettingItem;
                } else if (title == R.string.bluetooth_setting) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                    if (checked) {
                        result = bluetoothAdapter.enable();
                    } else {
                        result = bluetoothAdapter.disable();
                    }

                    settingItem = mBluetoothSettingItem;
                } else if (title == R.string.mobile_network_setting) {
                    // Without a usable SIM card nothing is changed and settingItem stays null, so
                    // the list is not touched here.
                    if (simCardIsOk()) {
                        _setMobileNetworkEnabled(checked);
                        // Traced through the code below: checked true gives result false, so
                        // checked becomes false; checked false gives result true and stays false.
                        // Either way the item shows off until the delayed refresh writes the state
                        // read back.
                        result = !checked;

                        settingItem = mMobileNetowrkSettingItem;

                        // 延迟一段时间更新移动网络状态
                        delayUpdateMobileNetwork();
                    }
                }

                Log.e(TAG, "onSwitchButtonCheckedChanged:" + result
                        + ", checked:" + checked);

                // When the call failed, checked is inverted so the item keeps the state it had
                // before the tap; for example, a refused Wi-Fi enable leaves the switch off.
                if (settingItem != null) {
                    if (!result) {
                        checked = !checked;
                    }
                    settingItem.checked = checked;
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Must run after mAdapter exists because it calls initItems; it passes this to the actions
        // rather than mContext, which is only assigned after it returns.
        init();

        mContext = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting_menu, menu);
        return SHOW_VERSION_MENU;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.version_info) {
            Toast.makeText(this, "Version: " + getVersionInfo(),
                    Toast.LENGTH_LONG).show();
        }

        // Reports every menu item as handled, not just the version entry.
        return true;
    }

    /**
     * Returns null when the package cannot be found, so the toast then reads "Version: null".
     */
    private String getVersionInfo() {
        String versionName = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    private void delayUpdateMobileNetwork() {
        // Dropping any pending refresh first means rapid toggles collapse into one refresh, run
        // 1000 ms after the last toggle.
        mHandler.removeMessages(MSG_UPDATE_MOBILE_NETWORK_STATE);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_MOBILE_NETWORK_STATE,
                DELAY_UPDATE_MOBILE_NETWORK_STATE);
    }

    private void init() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so no Bluetooth item is added
        // and updateView skips it.
        mSupportBluetooth = bluetoothAdapter != null;

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mConnectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        List<SettingItem> settingItemList = new ArrayList<SettingItem>();
        // Items built with type 0 are section titles; onItemClick treats them only as
        // hidden-gesture targets and never looks up an action for them.
        settingItemList.add(new SettingItem(0,
                R.string.setting_network_title));

        // Type 1 is used for the three items whose state is kept in checked and changed by the
        // switch callback.
        mWifiSettingItem = new SettingItem(1,
                R.string.wifi_setting, R.drawable.icon_wifi);
        settingItemList.add(mWifiSettingItem);

        if (mSupportBluetooth) {
            mBluetoothSettingItem = new SettingItem(1,
                    R.string.bluetooth_setting, R.drawable.icon_bluetooth);
            settingItemList.add(mBluetoothSettingItem);
        }

        int networkSettingIcon = R.drawable.icon_mobile_network;
        mMobileNetowrkSettingItem = new SettingItem(1,
                R.string.mobile_network_setting, networkSettingIcon, false);
        settingItemList.add(mMobileNetowrkSettingItem);
        
        settingItemList.add(new SettingItem(0,
                R.string.setting_persona_title));

        settingItemList.add(new SettingItem(2,
                R.string.sound_setting, R.drawable.icon_sound_setting));
        settingItemList.add(new SettingItem(2,
                R.string.alarm_setting, R.drawable.icon_alarm_setting));
        settingItemList.add(new SettingItem(2,
                R.string.display_setting, R.drawable.icon_display));
        settingItemList.add(new SettingItem(2,
                R.string.lang_keyboard_setting,
                R.drawable.icon_lang_keyboard));
        settingItemList.add(new SettingItem(2,
                R.string.pwd_setting, R.drawable.icon_pwd_setting, false));

        settingItemList.add(new SettingItem(0,
                R.string.setting_system_title));
        
        settingItemList.add(new SettingItem(2,
                R.string.call_setting, R.drawable.icon_phone_setting));
        settingItemList.add(new SettingItem(2,
                R.string.app_setting, R.drawable.icon_application_setting));
        settingItemList.add(new SettingItem(2,
                R.string.about_setting, R.drawable.icon_about_phone, false));

        // The list must be complete before initItems; the actions registered below are looked up
        // by title at click time, so their order does not matter.
        mAdapter.initItems(settingItemList);

        mSettingItemActionMap.put(R.string.wifi_setting, IntentOnSettingItemAction
                .create(this, Settings.ACTION_WIFI_SETTINGS));
        mSettingItemActionMap.put(R.string.bluetooth_setting, IntentOnSettingItemAction
                .create(this, Settings.ACTION_BLUETOOTH_SETTINGS));
        mSettingItemActionMap.put(R.string.mobile_network_setting, IntentOnSettingItemAction
                .create(this, Settings.ACTION_DATA_ROAMING_SETTINGS));

        mSettingItemActionMap.put(R.string.sound_setting, IntentOnSettingItemAction.create(this,
                Settings.ACTION_SOUND_SETTINGS));
        mSettingItemActionMap.put(R.string.display_setting, IntentOnSettingItemAction.create(this,
                Settings.ACTION_DISPLAY_SETTINGS));

        // Use the Ali language settings page when the system provides it
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AliLanguageSettingsActivity");
        intent.setComponent(comp);
        // Both branches register the input-method settings intent as the fallback; they differ
        // only in the primary component tried first.
        if (!CommonIntent.isIntentAvailable(intent)) {
            mSettingItemActionMap.put(R.string.lang_keyboard_setting,
                    new IntentOnSettingItemAction(
                            this,
                            new Intent().setClassName("com.android.settings",
                                    "com.android.settings.LanguageSettings"),
                            new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));

        }else if (CommonIntent.isIntentAvailable(intent)){
            mSettingItemActionMap.put(R.string.lang_keyboard_setting,
                    new IntentOnSettingItemAction(
                            this,
                            new Intent().setClassName("com.android.settings",
                                    "com.android.settings.Settings$AliLanguageSettingsActivity"),
                            new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        }


        // The primary intent may use a device-specific action from getAlarmAction, with the
        // standard set-alarm action as the fallback when it cannot be started.
        mSettingItemActionMap.put(R.string.alarm_setting, new IntentOnSettingItemAction(
                this, new Intent(getAlarmAction()), new Intent(AlarmClock.ACTION_SET_ALARM)));
        
        mSettingItemActionMap.put(R.string.pwd_setting, IntentOnSettingItemAction.create(this,
                DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
        mSettingItemActionMap.put(R.string.call_setting, new CallSettingItemAction(this));

        // Turns off the new-task flags so the application settings page opens in this activity's
        // task.
        mSettingItemActionMap.put(R.string.app_setting, IntentOnSettingItemAction.create(this,
                ACTION_LAUNCH_APP_SETTING).setStartWithNewTask(false));
        mSettingItemActionMap.put(R.string.about_setting, IntentOnSettingItemAction.create(this,
                Settings.ACTION_DEVICE_INFO_SETTINGS));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reading every switch on each start reflects changes made elsewhere while this screen
        // was hidden.
        updateView();
    }

    private String getAlarmAction() {
        // Defaults to the standard set-alarm action; DeviceUtils checks can replace it with a
        // device-specific action string.
        String action = AlarmClock.ACTION_SET_ALARM;
        if(DeviceUtils.isOppoDevice()) {
            action = "com.oppo.alarmclock.AlarmClock";
        } else if(DeviceUtils.isCoolpadDevice()) {
            action = "com.yulong.android.alarmclock.AlarmClock";
        }
        return action;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    private void updateView() {
        int wifiState = mWifiManager.getWifiState();
        // A Wi-Fi radio that is still turning on already shows as on; disabling or unknown states
        // show as off.
        mWifiSettingItem.checked = (wifiState == WifiManager.WIFI_STATE_ENABLING
                || wifiState == WifiManager.WIFI_STATE_ENABLED);

        if (mSupportBluetooth) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            int btState = bluetoothAdapter.getState();

            mBluetoothSettingItem.checked = (btState == BluetoothAdapter.STATE_TURNING_ON
                    || btState == BluetoothAdapter.STATE_ON);
        }

        updateMobileNetworkState();

        mAdapter.notifyDataSetChanged();
    }
    
    private void updateMobileNetworkState() {
        mMobileNetowrkSettingItem.checked = _getMobileNetworkEnabled();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Focus returns after another window, such as a settings page, closes, so mobile data is
        // re-read there; the null check covers focus events before the adapter exists.
        if (hasFocus && mAdapter != null) {
            updateMobileNetworkState();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    private boolean simCardIsOk() {
        // Passes null as the second argument to SimCardUtils.isSimCardOk.
        return SimCardUtils.isSimCardOk(this,null);
    }

    private boolean _getMobileNetworkEnabled() {
        boolean mobileNetworkState = true;
        // Any nonzero value of the "mobile_data" secure setting counts as enabled.
        if (PlatformService.isPlatformServiceInstalled(mContext)) {
            mobileNetworkState = PlatformService.getInstance().getIntSecure("mobile_data", 0, 1) != 0;
        } else {
            // Without PlatformService the state is read by reflection; any failure, including a
            // missing method, reports mobile data as off.
            Class<?> cls = mConnectManager.getClass();
            Class<?>[] paramTypes = new Class[] {};
            try {
                Method method = cls.getMethod(METHOD_GET_MOBILE_NETWORK,
                        paramTypes);
                method.setAccessible(true);
                mobileNetworkState = (Boolean) method.invoke(mConnectManager);

            } catch (Exception e) {
                e.printStackTrace();
                mobileNetworkState = false;
            }
        }
        
        return mobileNetworkState;
    }

    private boolean _setMobileNetworkEnabled(boolean enable) {
        boolean setResult = true;
        if (PlatformService.isPlatformServiceInstalled(mContext)) {
            // The result is whatever putIntSecure returns; the switch callback ignores this
            // method's return value.
            setResult = PlatformService.getInstance().putIntSecure("mobile_data", enable ? 1 : 0, 1);
        } else {
            Class<?> cls = mConnectManager.getClass();
            Class<?>[] paramTypes = new Class[] { boolean.class };
            try {
                Method method = cls.getMethod(METHOD_SET_MOBILE_NETWORK,
                        paramTypes);
                method.setAccessible(true);
                // Reflection path: success is assumed once invoke returns, and any exception
                // yields false.
                method.invoke(mConnectManager, enable);
                
                setResult = true;
            } catch (Exception e) {
                setResult = false;
                e.printStackTrace();
            }
        }
        
        return setResult;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the adapter from the list before releasing it.
        mListView.setAdapter(null);
        mAdapter.release();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        SettingItem item = mAdapter.getItem(position);
        // Section titles end here after the gesture check; they never reach the analytics event or
        // the action map.
        if (item.type == 0) {
            mCurrentItem = item.title;
            if (item.title == R.string.setting_system_title || item.title == R.string.setting_persona_title) {
                if (!mIsStartCount) {
                    // The first title tap opens a three-second window by scheduling message 0 on
                    // mClickHandler.
                    mClickHandler.sendEmptyMessageDelayed(0, 3000);
                    mIsStartCount = true;
                }

                // The count is shared by both titles: for example, two taps on the system title
                // and one on the personal title within three seconds reach 3 on the personal tap
                // and open the location log.
                mClickCount ++;

                if (mClickCount >= 3) {
                    if (item.title == R.string.setting_system_title) {
                        startActivity(new Intent("com.calrelix.emdm.emergencyunlock"));
                    } else if (item.title == R.string.setting_persona_title) {
                        startActivity(new Intent(SettingActivity2.this, ActivityLocationLog.class));
                    }

                    mClickCount = 0;
                    mIsStartCount = false;
                    // Resets the window and cancels the pending close so the next tap starts
                    // counting from zero.
                    mClickHandler.removeMessages(0);
                }
            }
            return;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        // Records the tapped item's title text as the "type" attribute of a "Setting_click"
        // analytics event.
        map.put("type", mContext.getResources().getString(item.title));
        MobclickAgent.onEvent(mContext, "Setting_click", map);

        OnSettingItemAction itemAction = mSettingItemActionMap.get(item.title);
        // A title with no registered action does nothing when clicked.
        if (itemAction != null) {
            itemAction.onAction();
        }
    }

    /**
     * Runs when a counting window closes; in every case it resets the count and the window flag so
     * later taps start a new window.
     */
    Handler mClickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mClickCount >= 3) {
                startActivity(new Intent(SettingActivity2.this, ActivityLocationLog.class));
                if (mCurrentItem == R.string.setting_system_title) {
                    startActivity(new Intent("com.calrelix.emdm.emergencyunlock"));
                } else if (mCurrentItem == R.string.setting_persona_title) {
                    startActivity(new Intent(SettingActivity2.this, ActivityLocationLog.class));
                }
            }
            mClickCount = 0;
            mIsStartCount = false;
        }
    };

    @Override
    public void onClick(View v) {
        // The custom action bar layout is the only view using this listener, so tapping it behaves
        // like the back key.
        onBackPressed();
    }

    private interface OnSettingItemAction {
        void onAction();
    }

    /**
     * Resolves the phone app's call settings page once at construction and launches it on each
     * click, or does nothing when none was found.
     */
    private static class CallSettingItemAction implements OnSettingItemAction {
        private Context mContext;
        private Intent mCallSettingIntent = null;

        public CallSettingItemAction(Context context) {
            mContext = context;

            Intent callsettingIntent = new Intent("com.android.phone.CallFeaturesSetting.ADD_VOICEMAIL");
            // Only activities that accept the default category are returned for the voicemail
            // action.
            List<ResolveInfo> rils = mContext.getPackageManager().queryIntentActivities(callsettingIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rils != null && rils.size() > 0) {
                // The first match is kept as the answer in case filtering below removes every
                // entry.
                ResolveInfo resolveInfo = rils.get(0);
                // With several matches, only those whose simple class name is CallFeaturesSetting
                // are kept; for example, "a.b.CallFeaturesSetting" stays and "a.b.Other" is
                // removed.
                if (rils.size() > 1) {
                    for (Iterator<ResolveInfo> iterator = rils.iterator(); iterator.hasNext();) {
                        ResolveInfo ri = iterator.next();
                        String className = ri.activityInfo.name;
                        if (className.contains(".")) {
                            className = className.substring(className.lastIndexOf(".") + 1);
                        }

                        if (!className.equals("CallFeaturesSetting")) {
                            iterator.remove();
                        }
                    }

                    if (!rils.isEmpty()) {
                        resolveInfo = rils.get(0);
                    }
                }

                // Launches the chosen activity explicitly by package and class name with the MAIN
                // action.
                mCallSettingIntent = new Intent("android.intent.action.MAIN");
                mCallSettingIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }

            if (mCallSettingIntent == null) {
                // When nothing resolved, a fixed phone-app component is used only if the
                // DeviceUtils vendor check passes; otherwise the call entry stays inactive.
                if (DeviceUtils.isXiaomiDevice()) {
                    mCallSettingIntent = new Intent("miui.intent.action.APP_SETTINGS");
                    mCallSettingIntent.setClassName("com.android.phone", "com.android.phone.settings.CallFeaturesSetting");
                }
            }
        }

        @Override
        public void onAction() {
            if (mCallSettingIntent != null) {
                // setFlags replaces any earlier flags; a new, cleared task keeps the call settings
                // apart from this activity's task.
                mCallSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    mContext.startActivity(mCallSettingIntent);
                } catch(ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a primary intent and, if that throws ActivityNotFoundException, an optional candidate
     * intent; new-task launching is on unless setStartWithNewTask(false) is called.
     */
    private static class IntentOnSettingItemAction implements OnSettingItemAction {

        private Context mContext;
        private Intent mIntent;
        private Intent mCandidateIntent;

        private boolean mNewTask;

        public static IntentOnSettingItemAction create(Context context, String action) {
            Intent intent = new Intent(action);
            // The default category matches what implicit activity intents must declare to be
            // started this way.
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            return new IntentOnSettingItemAction(context, intent);
        }

        public IntentOnSettingItemAction(Context context, Intent intent) {
            this(context, intent, null);
        }

        public IntentOnSettingItemAction(Context context, Intent intent, Intent candidateIntent) {
            mContext = context;
            mIntent = intent;
            mCandidateIntent = candidateIntent;

            mNewTask = true;
        }

        /**
         * Returns this so the call can be chained onto create when registering the action.
         */
        public IntentOnSettingItemAction setStartWithNewTask(boolean newTask) {
            mNewTask = newTask;
            return this;
        }

        private boolean launchIntent(Intent intent) {
            boolean result = false;

            if (mNewTask) {
                // setFlags overwrites any flags already on the intent, and the intent object is
                // changed in place, so the change persists to later clicks.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            try {
                mContext.startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onAction() {
            boolean result = launchIntent(mIntent);

            // The candidate is tried only after the primary fails to start, and a failure of the
            // candidate is only logged.
            if (!result && mCandidateIntent != null) {
                launchIntent(mCandidateIntent);
            }
        }

    }

}
