/*
 * Stand-in for com.dlazaro66.qrcodereaderview.QRCodeReaderView (QRCodeReaderView library 1.x by
 * David Lázaro). Only 2.x is served, which lacks getCameraManager(), cameraNotFound() and
 * QRCodeNotFoundOnCamImage(), so this file gives just the members PCPRegistDeviceActivity uses:
 * it shows the camera preview (android.hardware.Camera), decodes each preview frame with
 * com.google.zxing:core and calls onQRCodeRead with the text; cameraNotFound() when no camera
 * opens.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRCodeReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnQRCodeReadListener {

        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private OnQRCodeReadListener mOnQRCodeReadListener;
    private final CameraManager mCameraManager = new CameraManager();
    private final QRCodeReader mQRCodeReader = new QRCodeReader();

    public QRCodeReaderView(Context context) {
        this(context, null);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mOnQRCodeReadListener = listener;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCameraManager.attachDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraManager.release();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCameraManager.release();
    }

    /** Decodes one preview frame (NV21, preview size of the camera). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = mCameraManager.getPreviewSize();
        if (mOnQRCodeReadListener == null || size == null) {
            return;
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = mQRCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] resultPoints = result.getResultPoints();
            PointF[] points = new PointF[resultPoints == null ? 0 : resultPoints.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
            }
            mOnQRCodeReadListener.onQRCodeRead(result.getText(), points);
        } catch (ReaderException e) {
            mOnQRCodeReadListener.QRCodeNotFoundOnCamImage();
        } finally {
            mQRCodeReader.reset();
        }
    }

    /** Opens the camera on the first startPreview and feeds its preview frames to the view. */
    public class CameraManager {

        private Camera mCamera;
        private boolean mPreviewing;

        public boolean isPreviewing() {
            return mPreviewing;
        }

        public void startPreview() {
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();
                } catch (RuntimeException e) {
                    mCamera = null;
                }
                if (mCamera == null) {
                    if (mOnQRCodeReadListener != null) {
                        mOnQRCodeReadListener.cameraNotFound();
                    }
                    return;
                }
            }
            mPreviewing = true;
            attachDisplay();
            mCamera.setPreviewCallback(QRCodeReaderView.this);
            mCamera.startPreview();
        }

        public void stopPreview() {
            if (mCamera != null && mPreviewing) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            }
            mPreviewing = false;
        }

        Camera.Size getPreviewSize() {
            return mCamera == null ? null : mCamera.getParameters().getPreviewSize();
        }

        /** The preview goes to the view's surface once the surface exists. */
        void attachDisplay() {
            if (mCamera != null && getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                try {
                    mCamera.setPreviewDisplay(getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        void release() {
            if (mCamera != null) {
                stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
