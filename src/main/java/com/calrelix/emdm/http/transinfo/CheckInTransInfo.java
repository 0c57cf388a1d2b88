/*
 * Adds a payload step to the form request's response handling. The base result is checked first,
 * and only a zero result code leads to collecting payloads. The base ResultObj is returned
 * unchanged in every case.
 */
package com.calrelix.emdm.http.transinfo;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calrelix.emdm.devicemanagement.profile.ProfileManager;
import com.calrelix.http.control.FormTransInfo;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.ResultBean;
import com.calrelix.plist.beans.CommandStatusMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks in with the server, reporting the status of the last command. Each policy payload in the
 * answer is handed to ProfileManager on the main thread, before the answer reaches the handler.
 */
public class CheckInTransInfo extends FormTransInfo {

    public CheckInTransInfo(Handler pHandler, CommandStatusMsg pStatusMsg) {
        // pStatusMsg must not be null; its getters are read here, when the request is built.
        super(pHandler, 3, "/child/v2/device/check_in", ResultBean.class,
                "commandUuid", pStatusMsg.getCommandUuid(), "status", pStatusMsg.getStatus());
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        ResultObj resultObj = super.internalProcessResponse(strJsonResult);
        // With a non-zero code any payloads are ignored and the base result goes back as it is.
        if (resultObj.getResultCode() != 0) {
            return resultObj;
        }

        // Parsed again as a raw tree because each payload may belong to a different class; an
        // answer that is not a JSON object throws here.
        JsonObject answer = JsonParser.parseString(strJsonResult).getAsJsonObject();
        // A missing key gives an empty array; the runnable is still posted and then does nothing.
        JsonArray payloads = answer.has("payloads") ? answer.getAsJsonArray("payloads") : new JsonArray();
        // Declared final so the anonymous runnable can read it after this method returns.
        final List<String> payloadJsons = new ArrayList<>();
        for (JsonElement payload : payloads) {
            // Each element is turned back into compact JSON so applyPayload can parse it into its
            // own class.
            payloadJsons.add(payload.toString());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String payloadJson : payloadJsons) {
                    // Return values are ignored; a payload of an unknown type is only logged by
                    // ProfileManager.
                    ProfileManager.getInstance().applyPayload(payloadJson);
                }
            }
        });

        return resultObj;
    }
}
