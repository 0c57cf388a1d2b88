package com.calrelix.http.control;

import android.os.Handler;
import android.os.Message;

import com.calrelix.common.utils.LogUtil;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.TransResult;
import com.calrelix.http.result.bean.GetBindingInfoResultBean;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one after another on a background thread and hands each outcome to the
 * request's Handler as a TransResult.
 */
public class Transaction {

    /** result code of a request that failed on the network */
    public static final int RESULT_NETWORK_ERROR = -1;

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void enqueueTransInfo(final TransInfo pInfo) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                process(pInfo);
            }
        });
    }

    private static void process(TransInfo pInfo) {
        ResultObj resultObj;
        try {
            PostRequest request = pInfo.genPostRequest();
            resultObj = pInfo.internalProcessResponse(request.post());
        } catch (IOException e) {
            LogUtil.log("request failed: " + e);
            resultObj = new ResultObj(RESULT_NETWORK_ERROR, null);
        }

        Handler handler = pInfo.getHandler();
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = new TransResult(pInfo.getKeyIndex(), resultObj);
            handler.sendMessage(msg);
        }
    }

    /**
     * Asks whether this device is bound to a parent; the answer is a GetBindingInfoResultBean.
     */
    public static void getBindingInfo(Handler pHandler) {
        enqueueTransInfo(new FormTransInfo(pHandler, 0, "/child/v2/device/binding_info",
                GetBindingInfoResultBean.class));
    }
}
