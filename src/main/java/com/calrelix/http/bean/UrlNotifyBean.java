/*
 * Result bean whose contentList holds one entry per website application, with its address, name
 * and audit state; the error code comes from ResultBean.
 */
package com.calrelix.http.bean;

import com.calrelix.http.result.bean.ResultBean;

import java.util.List;

/**
 * Answer of the website apply list: the websites the child applied for and their audit state.
 */
public class UrlNotifyBean extends ResultBean {

    public List<ContentListBean> contentList;

    public static class ContentListBean {
        public String websiteAddress;
        public String websiteName;
        /** 0 applying, 1 approved, 2 refused */
        public int isApproved;

        @Override
        public String toString() {
            // Lists all three fields, for logging.
            return "ContentListBean{websiteAddress=" + websiteAddress + ", websiteName=" + websiteName
                    + ", isApproved=" + isApproved + "}";
        }
    }
}
