/*
 * Read-only holder of the bound user's name and comId, with getters only.
 */
package com.calrelix.http.bean;

/**
 * The user the device was bound to (part of the register answer).
 */
public class UserInfo {

    private String username;
    private String comId;

    public String getUsername() {
        return username;
    }

    public String getComId() {
        return comId;
    }
}
