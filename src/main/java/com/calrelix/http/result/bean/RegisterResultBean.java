package com.calrelix.http.result.bean;

import com.calrelix.http.bean.PolicyRuleInfo;
import com.calrelix.http.bean.ServerInfo;
import com.calrelix.http.bean.UserInfo;

/**
 * Answer of binding / registering a device.
 */
public class RegisterResultBean extends ResultBean {

    private String account;
    private UserInfo userInfo;
    private ServerInfo serviceInfo;
    private String pushAssignServerUrl;
    private String licenseKey;
    private String deviceInfo;
    private PolicyRuleInfo policyRuleInfo;

    public String getAccount() {
        return account;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ServerInfo getServiceInfo() {
        return serviceInfo;
    }

    public String getPushAssignServerUrl() {
        return pushAssignServerUrl;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public PolicyRuleInfo getPolicyRuleInfo() {
        return policyRuleInfo;
    }
}
