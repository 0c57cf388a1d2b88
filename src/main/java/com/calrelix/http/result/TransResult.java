package com.calrelix.http.result;

/**
 * Sent as msg.obj to a request's Handler: which request (keyIndex) and its outcome.
 */
public class TransResult {

    private int mKeyIndex;
    private ResultObj mResultObj;

    public TransResult(int pKeyIndex, ResultObj pResultObj) {
        mKeyIndex = pKeyIndex;
        mResultObj = pResultObj;
    }

    public int getKeyIndex() {
        return mKeyIndex;
    }

    public ResultObj getResultObj() {
        return mResultObj;
    }
}
