package com.calrelix.emdm.pcpchild;

import android.content.Context;
import android.util.Log;

import com.calrelix.common.config.Configuration;
import com.calrelix.emdm.pcp.bean.Bean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of uploads for the MDM server. init starts one worker thread that posts each Bean, in
 * order, to /child/v2/upload (deviceUuid, type, content); release stops it and drops what is still
 * queued. Tasks added while not initialised are dropped. A failed post is logged, not retried.
 */
public class PcpUploadManager {
    private static final String TAG = "PcpUploadManager";
    private static final String PATH_UPLOAD = "/child/v2/upload";
    private static final int TIMEOUT = 15 * 1000;

    private static PcpUploadManager sInstance;

    private final LinkedBlockingQueue<Bean> mQueue = new LinkedBlockingQueue<>();
    private Thread mWorker;

    /**
     * The server URL and device id come from Configuration, so the context is not kept.
     */
    public static synchronized PcpUploadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PcpUploadManager();
        }
        return sInstance;
    }

    public synchronized void init() {
        if (mWorker != null) {
            return;
        }
        mWorker = new Thread("pcp-upload") {
            @Override
            public void run() {
                while (isCurrentWorker(this)) {
                    Bean bean;
                    try {
                        bean = mQueue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (isCurrentWorker(this)) {
                        upload(bean);
                    }
                }
            }
        };
        mWorker.start();
    }

    public synchronized void addTask(Bean bean) {
        if (mWorker == null || bean == null) {
            Log.w(TAG, "upload dropped: " + bean);
            return;
        }
        mQueue.offer(bean);
    }

    public synchronized void release() {
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        mQueue.clear();
    }

    private synchronized boolean isCurrentWorker(Thread thread) {
        return mWorker == thread;
    }

    private void upload(Bean bean) {
        HttpURLConnection conn = null;
        try {
            String body = "deviceUuid=" + encode(Configuration.getDeviceUuid())
                    + "&type=" + encode(bean.getType())
                    + "&content=" + encode(bean.toJson());
            conn = (HttpURLConnection) new URL(Configuration.getMDMServerUrl() + PATH_UPLOAD).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "upload " + bean.getType() + ": HTTP " + code + " " + readAll(conn.getInputStream()));
        } catch (Exception e) {
            Log.w(TAG, "upload " + bean.getType() + " failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
