package com.calrelix.emdm.http.transinfo;

import android.os.Handler;
import android.text.TextUtils;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.utils.LogUtil;
import com.calrelix.http.bean.ServerInfo;
import com.calrelix.http.bean.UserInfo;
import com.calrelix.http.control.TransInfo;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.RegisterResultBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device with the token from the device check (keyIndex 2). On success it stores
 * what the server returned in Configuration, as BindDeviceTransInfo does.
 */
public class RegisterDeviceTransInfo extends TransInfo {

    private String mPushToken;

    public RegisterDeviceTransInfo(Handler pHandler, String pPushToken) {
        super(1, pHandler, 2);

        mPushToken = pPushToken;
    }

    @Override
    public PostRequest genPostRequest() {
        PostRequest mpr = new PostRequest(Configuration.getMDMServerUrl() + "/child/v2/device/register_device");
        List<BasicNameValuePair> mNvps = new ArrayList<>();

        mNvps.add(new BasicNameValuePair("deviceUuid", Configuration.getDeviceUuid()));
        mNvps.add(new BasicNameValuePair("pushToken", mPushToken));
        mpr.appendParams(mNvps);

        return mpr;
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        ResultObj resultObj = parseResult(strJsonResult, RegisterResultBean.class);
        if (resultObj.getResultCode() != 0) {
            return resultObj;
        }

        RegisterResultBean result = (RegisterResultBean) resultObj.getObj();
        UserInfo userInfo = result.getUserInfo();
        if (userInfo != null) {
            Configuration.setUsername(userInfo.getUsername());
            Configuration.setCompanyId(userInfo.getComId());
        }
        Configuration.setAccount(result.getAccount());

        ServerInfo serverInfo = result.getServiceInfo();
        if (serverInfo != null && !TextUtils.isEmpty(serverInfo.getServerToken())) {
            Configuration.setServerToken(serverInfo.getServerToken());
        } else {
            LogUtil.log("Server returns a empty sever token. This will cause issue in future");
        }

        Configuration.setPushAssignServerUrl(result.getPushAssignServerUrl());
        Configuration.setRegistered(true);
        Configuration.setRegisterDate(System.currentTimeMillis());

        return resultObj;
    }
}
