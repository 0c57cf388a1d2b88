package com.calrelix.emdm.http.transinfo;

import android.os.Handler;

import com.calrelix.common.config.Configuration;
import com.calrelix.http.control.TransInfo;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.CheckDeviceResultBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Checks an account / company id / passcode with the server. The answer (keyIndex 8) carries the
 * token that registerDevice sends next.
 */
public class CheckDeviceTransInfo extends TransInfo {

    private String mAccount;
    private String mCid;
    private String mPasscode;

    public CheckDeviceTransInfo(Handler pHandler, String pAccount, String pCid, String pPasscode) {
        super(1, pHandler, 8);

        mAccount = pAccount;
        mCid = pCid;
        mPasscode = pPasscode;
    }

    @Override
    public PostRequest genPostRequest() {
        PostRequest mpr = new PostRequest(Configuration.getMDMServerUrl() + "/child/v2/device/check_device");
        List<BasicNameValuePair> mNvps = new ArrayList<>();

        mNvps.add(new BasicNameValuePair("account", mAccount));
        mNvps.add(new BasicNameValuePair("cid", mCid));
        mNvps.add(new BasicNameValuePair("passcode", mPasscode));
        mNvps.add(new BasicNameValuePair("deviceUuid", Configuration.getDeviceUuid()));
        mpr.appendParams(mNvps);

        return mpr;
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        return parseResult(strJsonResult, CheckDeviceResultBean.class);
    }
}
