package com.calrelix.http.result.bean;

/**
 * Answer of the website audit time: when the parent last audited a website (ms).
 */
public class WebsiteMaxAuditTimeResultBean extends ResultBean {

    private long maxTime;

    public long getMaxTime() {
        return maxTime;
    }
}
