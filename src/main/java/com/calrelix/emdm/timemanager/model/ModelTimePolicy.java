/*
 * Gson-mapped time policy. BusinessTimeManager stores schedules as JSON per control type and reads
 * the list back on each check.
 */
package com.calrelix.emdm.timemanager.model;

import java.util.List;

/**
 * A time policy as the time manager stores it: the lessons of one control type.
 */
public class ModelTimePolicy {

    public List<SchedulesBean> schedules;

    /**
     * One lesson: "HH:mm" begin and end, weekDays 1 (Monday) to 7 (Sunday).
     */
    public static class SchedulesBean {
        public String name;
        public String beginTime;
        public String endTime;
        /**
         * Matched against the weekday computed in checkLock; null means the lesson never applies.
         */
        public List<Integer> weekDays;
    }
}
