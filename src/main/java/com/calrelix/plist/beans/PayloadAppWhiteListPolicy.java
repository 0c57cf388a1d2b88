package com.calrelix.plist.beans;

import java.util.List;

/**
 * The apps allowed outside class time.
 */
public class PayloadAppWhiteListPolicy extends PayloadBase {

    private boolean enabled;
    private List<AppInfo> whiteList;

    public boolean getEnabled() {
        return enabled;
    }

    public List<AppInfo> getWhiteList() {
        return whiteList;
    }
}
