package com.calrelix.http.core;

import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A POST request: its params go form-encoded (UTF-8) to the URL with HttpURLConnection.
 */
public class PostRequest {

    private static final int TIMEOUT_MS = 15000;

    private String mUrl;
    private List<BasicNameValuePair> mParams = new ArrayList<>();

    public PostRequest(String pUrl) {
        mUrl = pUrl;
    }

    public void appendParams(List<BasicNameValuePair> pParams) {
        mParams.addAll(pParams);
    }

    /**
     * Sends the request and returns the answer body. Any network failure or HTTP error status
     * throws IOException.
     */
    public String post() throws IOException {
        StringBuilder form = new StringBuilder();
        for (BasicNameValuePair pair : mParams) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            if (pair.getValue() != null) {
                form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                answer.write(buf, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
