package com.calrelix.http.result;

/**
 * Outcome of one request: a result code (0 = ok; the server's errorCode, or a local code such as
 * -1 when the network failed) and the parsed answer, if any.
 */
public class ResultObj {

    private int mResultCode;
    private Object mObj;

    public ResultObj(int pResultCode, Object pObj) {
        mResultCode = pResultCode;
        mObj = pObj;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Object getObj() {
        return mObj;
    }
}
