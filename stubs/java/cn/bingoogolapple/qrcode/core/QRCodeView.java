// Stand-in for cn.bingoogolapple.qrcode.core.QRCodeView (not served): back-camera preview that hands each NV21 frame to decode().
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;

public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView surfaceView;
    private final Camera.PreviewCallback previewCallback = this::handlePreviewFrame;
    private Delegate delegate;
    private Camera camera;
    private boolean surfaceReady;

    public QRCodeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                attachPreviewDisplay();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Returns the text of a QR code found in the NV21 frame, or null when there is none. */
    protected abstract String decode(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** The open camera, or null when none is open. */
    public Camera getCamera() {
        return camera;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(cameraId);
                } catch (RuntimeException exception) {
                    reportOpenCameraError();
                    return;
                }
                camera.setDisplayOrientation(displayOrientation(cameraInfo));
                attachPreviewDisplay();
                return;
            }
        }
        reportOpenCameraError();
    }

    /**
     * Only sets the preview callback and starts the preview. This stub draws no scan box, unlike
     * the library, whose QRCodeView also shows its ScanBoxView rectangle.
     */
    public void startSpotAndShowRect() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    // Preview frames arrive on the thread that opened the camera (the main thread here).
    private void handlePreviewFrame(byte[] data, Camera previewCamera) {
        Camera.Size previewSize = previewCamera.getParameters().getPreviewSize();
        // Decoding runs on the callback thread in this stub, unlike the library, which decodes
        // each preview frame in a background task.
        String result = decode(data, previewSize.width, previewSize.height);
        if (result == null) {
            return;
        }
        previewCamera.setPreviewCallback(null);
        if (delegate != null) {
            delegate.onScanQRCodeSuccess(result);
        }
    }

    private void setFlashMode(String flashMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    private void attachPreviewDisplay() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException exception) {
            reportOpenCameraError();
        }
    }

    private int displayOrientation(Camera.CameraInfo cameraInfo) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        return (cameraInfo.orientation - displayDegrees + 360) % 360;
    }

    private void reportOpenCameraError() {
        if (delegate != null) {
            delegate.onScanQRCodeOpenCameraError();
        }
    }
}
