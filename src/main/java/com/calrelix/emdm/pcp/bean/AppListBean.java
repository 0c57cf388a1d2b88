/*
 * Upload bean of type "app_list" carrying one install or removal event plus an app list; Gson
 * serialises its public fields into the upload content.
 */
package com.calrelix.emdm.pcp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * App-list upload: the package that was installed or removed, and the launchable apps installed
 * after that change.
 */
public class AppListBean extends Bean {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "app_list";
    public static final String ACTION_INSTALLED = "installed";
    public static final String ACTION_REMOVED = "removed";

    public String packageName;
    /**
     * Expected to be ACTION_INSTALLED or ACTION_REMOVED; nothing here checks it.
     */
    public String action;
    /**
     * Starts empty rather than null, so callers can add to it directly and the JSON holds [] when
     * nothing is added.
     */
    public List<App> apps = new ArrayList<>();

    public AppListBean(String packageName, String action) {
        super(TYPE);
        this.packageName = packageName;
        this.action = action;
    }

    /**
     * Serializable as well, since the list travels with the bean.
     */
    public static class App implements Serializable {
        private static final long serialVersionUID = 1L;

        public String packageName;
        public String appName;

        public App(String packageName, String appName) {
            this.packageName = packageName;
            this.appName = appName;
        }
    }
}
