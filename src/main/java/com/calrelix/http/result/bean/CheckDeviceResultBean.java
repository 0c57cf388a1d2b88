package com.calrelix.http.result.bean;

/**
 * Answer of the device check: the token to register the device with.
 */
public class CheckDeviceResultBean extends ResultBean {

    private String registerDeviceToken;

    public String getRegisterDeviceToken() {
        return registerDeviceToken;
    }
}
