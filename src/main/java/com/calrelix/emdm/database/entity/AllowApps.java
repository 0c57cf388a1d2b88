/*
 * Plain data holder that AllowAppsDao fills and reads. The id is null until the row is inserted
 * and is then set from the SQLite rowid; the name fields are null when their columns are NULL.
 */
package com.calrelix.emdm.database.entity;

/**
 * An app the child may use during class time (the AllowApps table).
 */
public class AllowApps {

    private Long id;
    private String appName;
    private String packageName;

    public AllowApps() {
    }

    public AllowApps(Long id, String appName, String packageName) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
