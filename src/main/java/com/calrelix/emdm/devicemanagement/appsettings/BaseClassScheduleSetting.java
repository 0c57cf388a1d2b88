/*
 * Turns a class-schedule policy payload into time ranges, allowed apps and allowed contacts.
 * Concrete subclasses supply getControlType, which decides which group of time ranges the
 * schedules replace or remove. A null enabled flag means nothing is applied. Otherwise the
 * schedules are saved, or the type's ranges are deleted when there are none. After that, the
 * allowed apps are stored and refreshed in the whitelist manager, and the contact whitelist is
 * deployed.
 */
package com.calrelix.emdm.devicemanagement.appsettings;

import android.util.Log;

import com.calrelix.emdm.MdmApp;
import com.calrelix.emdm.devicemanagement.profile.AppSetting;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;
import com.calrelix.emdm.pcpchild.business.BusinessTimeApp;
import com.calrelix.emdm.timemanager.business.BusinessTimeManager;
import com.calrelix.emdm.timemanager.model.ModelTimePolicy;
import com.calrelix.plist.beans.ClassSchedule;
import com.calrelix.plist.beans.PayloadBase;
import com.calrelix.plist.beans.PayloadClassSchedulePolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseClassScheduleSetting extends AppSetting {

    protected PayloadClassSchedulePolicy mPayLoad;

    /**
     * The key under which BusinessTimeManager saves or deletes this setting's time ranges.
     * Schedule types with different values do not overwrite each other.
     */
    public abstract int getControlType();

    public BaseClassScheduleSetting(PayloadBase payLoad) {
        super(payLoad);
    }

    @Override
    public boolean apply(String pProfileId) {
        logAndShowToast("BaseClassScheduleSetting", mPayLoad);

        if (mPayLoad != null) {
            // This uses the boxed Boolean on purpose: null is kept apart from false, and it skips
            // the whole update below.
            Boolean enabled = mPayLoad.getEnabled();

            Log.d("classScheduleSetting", "上下课时间管控开关: enabled:" + (enabled == null ? "[NULL]" : enabled) + ",type:" + getControlType());

            if (enabled != null) {
                List<ClassSchedule> schedules = mPayLoad.getSchedules();
                //没有课表数据时,删除该类型的时间段
                if (schedules != null && schedules.size() > 0) {
                    // Each ClassSchedule is copied field by field into a SchedulesBean. For
                    // example, two schedule entries become one ModelTimePolicy with two beans,
                    // saved together under this control type.
                    List<ModelTimePolicy.SchedulesBean> schedulesBeans = new ArrayList<>();
                    for (ClassSchedule entry : schedules) {
                        ModelTimePolicy.SchedulesBean schedulesBean = new ModelTimePolicy.SchedulesBean();
                        schedulesBean.beginTime = entry.getBeginTime();
                        schedulesBean.endTime = entry.getEndTime();
                        schedulesBean.name = entry.getName();
                        schedulesBean.weekDays = entry.getWeekDays();

                        schedulesBeans.add(schedulesBean);
                    }

                    ModelTimePolicy modelPolicy = new ModelTimePolicy();
                    modelPolicy.schedules = schedulesBeans;

                    // The enabled value is passed along, so a disabled policy can still store its
                    // schedules.
                    BusinessTimeManager.getInstance().convertAndSavePolicy(modelPolicy, getControlType(), enabled);

                } else {
                    BusinessTimeManager.getInstance().deleteTimeRanges(getControlType());
                }

                //保存上课时间允许使用的应用
                BusinessTimeApp.getInstance().saveAllowApps(mPayLoad.getAllowApps());
                // The allowed apps go both to persistent storage and to the live whitelist
                // manager, so the monitor sees them without a reload.
                WhiteAppListManager.getInstance().refreshAllowApps(mPayLoad.getAllowApps());

                //同步允许的联系人
                Utility.Contacts.deployWhiteContactsPolicy(MdmApp.getInstance().getApplication(), mPayLoad.getContacts());

            }

        }

        return true;
    }

    @Override
    public void setPayload(PayloadBase payLoad) {
        // The cast is unchecked, so a payload of any other type throws ClassCastException here.
        mPayLoad = (PayloadClassSchedulePolicy) payLoad;
    }

    @Override
    public void reset() {

    }
}
