package com.calrelix.http.control;

import android.os.Handler;

import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;

/**
 * One request to the MDM server: how to build it (genPostRequest) and how to read its answer
 * (internalProcessResponse). The TransResult goes to the handler tagged with keyIndex.
 */
public abstract class TransInfo {

    private Handler mHandler;
    private int mKeyIndex;

    /**
     * @param pType kind of request; every request of this app is a form POST (1), so it is not kept
     */
    public TransInfo(int pType, Handler pHandler, int pKeyIndex) {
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
}
