package com.calrelix.plist.beans;

import java.util.List;

/**
 * One lesson of a class schedule: times are "HH:mm" of the day, weekDays 1 (Monday) to 7
 * (Sunday).
 */
public class ClassSchedule {

    private String name;
    private String beginTime;
    private String endTime;
    private List<Integer> weekDays;

    public String getName() {
        return name;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<Integer> getWeekDays() {
        return weekDays;
    }
}
