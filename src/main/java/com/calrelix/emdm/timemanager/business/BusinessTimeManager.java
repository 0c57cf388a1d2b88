/*
 * Persists class-time ranges per control type in shared preferences and compares the current time
 * with the enabled ranges for today. The comparison runs in a main-thread loop every ten seconds.
 * convertAndSavePolicy and deleteTimeRanges change the stored ranges and restart the loop at once
 * if it is running, and startCheckLock and stopCheckLock switch the loop on and off. mLocked
 * records whether the phone is locked: a check sets it and posts EventLock when a range is active,
 * and clears it and posts EventUnLock when none is. setLockStatue lets a caller set it first, so
 * no second lock event is posted.
 */
package com.calrelix.emdm.timemanager.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calrelix.emdm.pcpchild.classtime.ClassTimeRange;
import com.calrelix.emdm.timemanager.event.EventLock;
import com.calrelix.emdm.timemanager.event.EventLockNotification;
import com.calrelix.emdm.timemanager.event.EventUnLock;
import com.calrelix.emdm.timemanager.model.ModelTimePolicy;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the class-time ranges of each control type (prefs "time_manager") and, while checking,
 * posts EventLock when an enabled range begins, EventLockNotification two minutes before one and
 * EventUnLock when it ends. Checks run on the main thread.
 */
public class BusinessTimeManager {

    private static final String PREFS_NAME = "time_manager";
    /**
     * Holds the control types as strings. Each type T keeps its ranges as JSON under "schedules_T"
     * and its enabled flag under "enabled_T"; type 1, for example, uses "schedules_1" and
     * "enabled_1".
     */
    private static final String KEY_TYPES = "types";
    private static final String KEY_SCHEDULES = "schedules_";
    private static final String KEY_ENABLED = "enabled_";

    /**
     * A range is noticed up to ten seconds after it begins or ends.
     */
    private static final long CHECK_INTERVAL = 10 * 1000L;
    private static final long NOTIFY_BEFORE = 2 * 60 * 1000L;

    private static BusinessTimeManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    private boolean mChecking;
    /**
     * Written by setLockStatue without the instance lock and read by checkLock; volatile makes
     * that write visible to the main thread.
     */
    private volatile boolean mLocked;
    private ClassTimeRange mCurrentRange;
    /** Begin time of the range already announced, so each warning is posted once. */
    private long mNotifiedBegin = -1;

    /**
     * Runs one check, then reschedules itself only while mChecking holds, so stopCheckLock ends
     * the loop after the current pass.
     */
    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkLock();
            if (mChecking) {
                mHandler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    private BusinessTimeManager() {
    }

    public static synchronized BusinessTimeManager getInstance() {
        if (sInstance == null) {
            sInstance = new BusinessTimeManager();
        }
        return sInstance;
    }

    /**
     * Stores the policy's lessons as the ranges of the given control type; a disabled policy is
     * kept but not enforced.
     */
    public synchronized void convertAndSavePolicy(ModelTimePolicy policy, int type, boolean enabled) {
        SharedPreferences prefs = getPrefs();
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> types = new HashSet<>(prefs.getStringSet(KEY_TYPES, new HashSet<String>()));
        types.add(String.valueOf(type));
        prefs.edit()
                .putStringSet(KEY_TYPES, types)
                .putString(KEY_SCHEDULES + type, mGson.toJson(policy.schedules))
                .putBoolean(KEY_ENABLED + type, enabled)
                .commit();
        // Restarts the loop now, so the new ranges apply without waiting up to ten seconds; does
        // nothing while checking is off.
        recheck();
    }

    public synchronized void deleteTimeRanges(int type) {
        SharedPreferences prefs = getPrefs();
        Set<String> types = new HashSet<>(prefs.getStringSet(KEY_TYPES, new HashSet<String>()));
        types.remove(String.valueOf(type));
        prefs.edit()
                .putStringSet(KEY_TYPES, types)
                .remove(KEY_SCHEDULES + type)
                .remove(KEY_ENABLED + type)
                .commit();
        recheck();
    }

    /**
     * The range of the lesson in progress; null when none has been seen.
     */
    public ClassTimeRange getCurrentRange() {
        return mCurrentRange;
    }

    /**
     * Tells the manager whether the phone is locked already (the service starting in class).
     */
    public void setLockStatue(boolean locked) {
        mLocked = locked;
    }

    public void startCheckLock() {
        // Removing pending runs first keeps a second call from starting a second loop; the first
        // check runs on the next turn of the main loop.
        mHandler.removeCallbacks(mCheckRunnable);
        mChecking = true;
        mHandler.post(mCheckRunnable);
    }

    public void stopCheckLock() {
        mChecking = false;
        mHandler.removeCallbacks(mCheckRunnable);
    }

    private void recheck() {
        if (mChecking) {
            startCheckLock();
        }
    }

    /**
     * Synchronized with the save and delete methods, so a check never interleaves with them.
     */
    private synchronized void checkLock() {
        long now = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        // A Sunday has DAY_OF_WEEK 1, so the weekDay below is (1 + 5) % 7 + 1 = 7; a Monday, 2,
        // gives 7 % 7 + 1 = 1.
        today.setTimeInMillis(now);
        // Calendar counts Sunday as 1; the policy counts Monday as 1 and Sunday as 7.
        int weekDay = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

        ClassTimeRange active = null;
        ModelTimePolicy.SchedulesBean coming = null;
        long comingBegin = 0;

        SharedPreferences prefs = getPrefs();
        for (String type : prefs.getStringSet(KEY_TYPES, new HashSet<String>())) {
            // A type with no enabled flag or a false one is skipped, so a disabled policy stays
            // stored but never locks.
            if (!prefs.getBoolean(KEY_ENABLED + type, false)) {
                continue;
            }
            List<ModelTimePolicy.SchedulesBean> schedules = mGson.fromJson(prefs.getString(KEY_SCHEDULES + type, null),
                    new TypeToken<List<ModelTimePolicy.SchedulesBean>>() { }.getType());
            // A missing schedules string parses to null, and that type is skipped.
            if (schedules == null) {
                continue;
            }
            for (ModelTimePolicy.SchedulesBean schedule : schedules) {
                // A lesson without weekDays never applies.
                if (schedule.weekDays == null || !schedule.weekDays.contains(weekDay)) {
                    continue;
                }
                long begin = timeOfDay(today, schedule.beginTime);
                long end = timeOfDay(today, schedule.endTime);
                // Begin is inclusive and end exclusive: for an 08:00-08:45 lesson, 08:45:00 is
                // already outside. If several ranges are active, the last one read becomes the
                // current range.
                if (begin <= now && now < end) {
                    active = new ClassTimeRange(begin, end);
                } else if (begin > now && begin - now <= NOTIFY_BEFORE) {
                    // Lessons starting within the next two minutes are candidates for the warning.
                    // At 07:58:30 a lesson at 08:00 qualifies, since 90 000 ms ≤ 120 000 ms. The
                    // last candidate read wins.
                    coming = schedule;
                    comingBegin = begin;
                }
            }
        }

        if (active != null) {
            mCurrentRange = active;
            // Posts EventLock only on the change from unlocked, so later checks inside the same
            // range post nothing.
            if (!mLocked) {
                mLocked = true;
                EventBus.getDefault().post(new EventLock());
            }
        } else {
            // Unlocks only if locked, clearing mCurrentRange with it. The warning below is still
            // checked in the same pass, but never while a range is active.
            if (mLocked) {
                mLocked = false;
                mCurrentRange = null;
                EventBus.getDefault().post(new EventUnLock(false));
            }
            // With checks every ten seconds, a lesson stays in the two-minute window for about
            // twelve passes; comparing its begin time with mNotifiedBegin posts the warning once.
            if (coming != null && comingBegin != mNotifiedBegin) {
                mNotifiedBegin = comingBegin;
                EventBus.getDefault().post(new EventLockNotification(coming.beginTime));
            }
        }
    }

    /**
     * Milliseconds of "HH:mm" on the day of the given calendar.
     */
    private static long timeOfDay(Calendar day, String time) {
        // The time must be "H:mm" or "HH:mm". Without a colon, parts[1] throws, and non-digits
        // make parseInt throw; either exception leaves checkLock.
        String[] parts = time.split(":");
        // Cloned so that the caller's calendar, used for both begin and end, keeps its time.
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        // Seconds and milliseconds are cleared, so "08:30" on this day is exactly 08:30:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static SharedPreferences getPrefs() {
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
