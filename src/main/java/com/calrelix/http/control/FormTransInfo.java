/*
 * Generic form transaction. genPostRequest builds the POST to the MDM server URL plus the path,
 * always sending deviceUuid first and then the caller's pairs. internalProcessResponse turns the
 * answer text into a ResultObj using the caller's bean class. A caller adds a request by giving
 * only a path, a bean class and its fields.
 */
package com.calrelix.http.control;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrelix.common.config.Configuration;
import com.calrelix.http.core.PostRequest;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.ResultBean;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A POST of deviceUuid plus the given name/value pairs to a path of the MDM server. The answer is
 * read into the given bean class the same way BindDeviceTransInfo reads its own: malformed JSON
 * gives code 9, an empty answer code 8, otherwise the server's errorCode with the bean.
 */
public class FormTransInfo extends TransInfo {

    private String mPath;
    private Class<? extends ResultBean> mBeanClass;
    private String[] mNameValues;

    /**
     * pNameValues alternates name and value: ("a", "1", "b", "2") sends a=1 and b=2.
     */
    public FormTransInfo(Handler pHandler, int pKeyIndex, String pPath, Class<? extends ResultBean> pBeanClass,
                         String... pNameValues) {
        super(1, pHandler, pKeyIndex);
        mPath = pPath;
        mBeanClass = pBeanClass;
        mNameValues = pNameValues;
    }

    @Override
    public PostRequest genPostRequest() {
        PostRequest request = new PostRequest(Configuration.getMDMServerUrl() + mPath);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("deviceUuid", Configuration.getDeviceUuid()));
        // Steps two at a time and runs only while a full pair remains, so an odd last name, as in
        // ("a", "1", "b"), is dropped.
        for (int i = 0; i + 1 < mNameValues.length; i += 2) {
            params.add(new BasicNameValuePair(mNameValues[i], mNameValues[i + 1]));
        }
        request.appendParams(params);
        return request;
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        ResultBean result;
        try {
            result = new Gson().fromJson(strJsonResult, mBeanClass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ResultObj(9, null);
        }
        // Gson gives null for an empty answer, hence code 8.
        if (result == null) {
            return new ResultObj(8, null);
        }
        // The bean's own errorCode becomes the result code, and the bean travels with it even on a
        // server error.
        return new ResultObj(result.getErrorCode(), result);
    }
}
