package com.calrelix.plist.beans;

import com.calrelix.emdm.pcp.bean.ContactBean;

import java.util.List;

/**
 * Class times with the apps and contacts allowed during them. enabled stays null when the payload
 * leaves it out.
 */
public class PayloadClassSchedulePolicy extends PayloadBase {

    private Boolean enabled;
    private List<ClassSchedule> schedules;
    private List<AppInfo> allowApps;
    private List<ContactBean> contacts;

    public Boolean getEnabled() {
        return enabled;
    }

    public List<ClassSchedule> getSchedules() {
        return schedules;
    }

    public List<AppInfo> getAllowApps() {
        return allowApps;
    }

    public List<ContactBean> getContacts() {
        return contacts;
    }
}
