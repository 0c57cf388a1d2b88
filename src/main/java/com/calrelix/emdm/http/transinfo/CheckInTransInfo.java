package com.calrelix.emdm.http.transinfo;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calrelix.common.config.Configuration;
import com.calrelix.emdm.devicemanagement.profile.ProfileManager;
import com.calrelix.http.control.TransInfo;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.ResultBean;
import com.calrelix.plist.beans.CommandStatusMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Checks in with the server, reporting the status of the last command. Each policy payload in the
 * answer is handed to ProfileManager on the main thread, before the answer reaches the handler.
 */
public class CheckInTransInfo extends TransInfo {

    public static final int KEY_INDEX = 3;

    private CommandStatusMsg mStatusMsg;

    public CheckInTransInfo(Handler pHandler, CommandStatusMsg pStatusMsg) {
        super(1, pHandler, KEY_INDEX);

        mStatusMsg = pStatusMsg;
    }

    @Override
    public PostRequest genPostRequest() {
        PostRequest mpr = new PostRequest(Configuration.getMDMServerUrl() + "/child/v2/device/check_in");
        List<BasicNameValuePair> mNvps = new ArrayList<>();

        mNvps.add(new BasicNameValuePair("deviceUuid", Configuration.getDeviceUuid()));
        if (mStatusMsg != null) {
            mNvps.add(new BasicNameValuePair("commandUuid", mStatusMsg.getCommandUuid()));
            mNvps.add(new BasicNameValuePair("status", mStatusMsg.getStatus()));
        }
        mpr.appendParams(mNvps);

        return mpr;
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        ResultObj resultObj = parseResult(strJsonResult, ResultBean.class);
        if (resultObj.getResultCode() != 0) {
            return resultObj;
        }

        JsonObject answer = JsonParser.parseString(strJsonResult).getAsJsonObject();
        JsonArray payloads = answer.has("payloads") ? answer.getAsJsonArray("payloads") : new JsonArray();
        final List<String> payloadJsons = new ArrayList<>();
        for (JsonElement payload : payloads) {
            payloadJsons.add(payload.toString());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String payloadJson : payloadJsons) {
                    ProfileManager.getInstance().applyPayload(payloadJson);
                }
            }
        });

        return resultObj;
    }
}
