package com.calrelix.http.control;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.ResultBean;

/**
 * One request to the MDM server: how to build it (genPostRequest) and how to read its answer
 * (internalProcessResponse). The TransResult goes to the handler tagged with keyIndex.
 */
public abstract class TransInfo {

    /** kind of request; every request of this app is a form POST (1) */
    private int mType;
    private Handler mHandler;
    private int mKeyIndex;

    public TransInfo(int pType, Handler pHandler, int pKeyIndex) {
        mType = pType;
        mHandler = pHandler;
        mKeyIndex = pKeyIndex;
    }

    public abstract PostRequest genPostRequest();

    public abstract ResultObj internalProcessResponse(String strJsonResult);

    public Handler getHandler() {
        return mHandler;
    }

    public int getKeyIndex() {
        return mKeyIndex;
    }

    /**
     * Reads an answer into the bean class the same way BindDeviceTransInfo does: malformed JSON
     * gives code 9, an empty answer code 8, otherwise the server's errorCode with the bean.
     */
    protected static ResultObj parseResult(String strJsonResult, Class<? extends ResultBean> pClass) {
        ResultBean result;
        try {
            result = new Gson().fromJson(strJsonResult, pClass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ResultObj(9, null);
        }
        if (result == null) {
            return new ResultObj(8, null);
        }
        return new ResultObj(result.getErrorCode(), result);
    }
}
