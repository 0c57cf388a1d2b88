/*
 * Builds the bind-device POST request and handles its JSON reply. The request carries the binding
 * code, the collected device details, the device UUID, and two optional fields: a company id for
 * one build variant and a child user id. On a successful reply, the user, account, server token,
 * push-server URL, registration flag and date, and on supported devices a Knox license key are
 * written into Configuration. Every outcome is returned as a ResultObj code.
 */
package com.calrelix.emdm.http.transinfo;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.utils.LogUtil;
import com.calrelix.emdm.utility.DeviceInfoCollector;
import com.calrelix.http.bean.ServerInfo;
import com.calrelix.http.bean.UserInfo;
import com.calrelix.http.control.TransInfo;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.RegisterResultBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BindDeviceTransInfo extends TransInfo {

    private static final String BINDING_CODE = "bindingCode";
    private static final String CHILD_USER_ID = "userId";
    private static final String DETAIL_INFO = "detailInfo";
    private String mBindCode;
    private String mUserId;

    public BindDeviceTransInfo(String pBindCode, String pUserId, Handler pHandler) {
        super(1, pHandler, 55);

        mBindCode = pBindCode;
        mUserId = pUserId;
    }

    @Override
    public PostRequest genPostRequest() {
        // The server URL from Configuration is joined with the fixed bind path.
        PostRequest mpr = new PostRequest(Configuration.getMDMServerUrl() + "/child/v2/register/bind_device");
        List<BasicNameValuePair> mNvps = new ArrayList<>();

        mNvps.add(new BasicNameValuePair(BINDING_CODE, mBindCode));
        mNvps.add(new BasicNameValuePair(DETAIL_INFO, DeviceInfoCollector.getRegistDeviceJson()));
        mNvps.add(new BasicNameValuePair("deviceUuid", Configuration.getDeviceUuid()));

        // comId is sent only for builds where isSuborProject is true.
        if (UtilBuildVariant.isSuborProject()) {
            mNvps.add(new BasicNameValuePair("comId",
                    UtilBuildVariant.getSuborComId()));
        }

        // userId is left out when it is null or empty, rather than sent blank.
        if (!TextUtils.isEmpty(mUserId)) {
            mNvps.add(new BasicNameValuePair(CHILD_USER_ID, mUserId));
        }

        mpr.appendParams(mNvps);

        return mpr;
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        Gson gson = new Gson();
        RegisterResultBean result = null;

        // Malformed JSON is caught and mapped to code 9 below.
        try {
            result = gson.fromJson(strJsonResult, RegisterResultBean.class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();

            return new ResultObj(9, null);
        }

        if (result == null) {
            // Gson returns null for empty input, so an empty body ends up here as code 8.
            return new ResultObj(8, null);

        } else if (result.getErrorCode() != 0) {
            // A non-zero server error code is passed through unchanged, together with the parsed
            // bean.
            return new ResultObj(result.getErrorCode(), result);

        } else {
            UserInfo userInfo = result.getUserInfo();

            if (userInfo != null) {
                Configuration.setUsername(userInfo.getUsername());
                Configuration.setCompanyId(userInfo.getComId());
            }

            Configuration.setAccount(result.getAccount());
            result.getDeviceInfo();

            ServerInfo serverInfo = result.getServiceInfo();

            // A missing or empty token is only logged, so any token stored earlier stays in place.
            if (serverInfo != null && !TextUtils.isEmpty(serverInfo.getServerToken())) {
                Configuration.setServerToken(serverInfo.getServerToken());

            } else {
                LogUtil.log("Server returns a empty sever token. This will cause issue in future");
            }

            /**从返回结果中获取平台地址,并保存*/
            Configuration.setPushAssignServerUrl(result.getPushAssignServerUrl());
            // The device is marked registered, and the current wall-clock time in milliseconds is
            // saved as its registration date.
            Configuration.setRegistered(true);
            Configuration.setRegisterDate(System.currentTimeMillis());

            //if the device support knox, set the knox license key
            if (DeviceInfoCollector.isKnoxSupported()) {
                // The license key is stored only on devices where Knox is supported.
                Configuration.setKnoxLicenseKey(result.getLicenseKey());
            }

            // Code 0 marks success, and the full parsed result goes back to the handler.
            return new ResultObj(0, result);
        }
    }

}
