/*
 * Opens QRScanPageActivity through the channel's QRCoderScan call under Robolectric, with or
 * without a shadow back camera, and checks scanning, the torch, the camera error and cancelling. A
 * scan is simulated by drawing a QR code into an NV21 frame of the camera's preview size and
 * handing it to the preview callback through ShadowCamera. Camera info added by a test is cleared
 * after each one so it does not carry over to the next.
 */
package cn.drararix.lgt;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest extends ChannelTestSupport {

    @After
    public void removeCameras() {
        ShadowCamera.clearCameraInfo();
    }

    private QRScanPageActivity openScanner(boolean withCamera) {
        if (withCamera) {
            // Registers camera id 0 as back-facing, which ZXingView's startCamera searches for.
            // Without it no camera opens and the open-camera error is reported.
            CameraInfo info = new CameraInfo();
            info.facing = CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
        }
        call("QRCoderScan", null);
        return open(QRScanPageActivity.class);
    }

    private static Camera camera(QRScanPageActivity screen) {
        // getCamera gives null when no camera was opened, as in the missing-camera test.
        return ((ZXingView) screen.findViewById(R.id.zxingview)).getCamera();
    }

    @Test
    public void scannedCodeFinishesThePageAndRepliesItsText() throws Exception {
        QRScanPageActivity screen = openScanner(true);
        Camera camera = camera(screen);
        // The frame must match the preview size, because the view's decoder reads the width and
        // height from the camera parameters, not from the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        BitMatrix code = new QRCodeWriter().encode("lgt://pay?shop=42", BarcodeFormat.QR_CODE, w, h);
        // NV21 holds a full-size luminance plane plus interleaved chroma at quarter resolution, so
        // it takes w*h*3/2 bytes. For example, 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark modules get luminance 0 and light ones 255. The byte cast stores -1, which
                // unsigned reading turns back into 255.
                frame[y * w + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Chroma 128 is neutral, so the frame has no colour. Only the first w*h luminance bytes
        // are read for decoding.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // The preview callback runs synchronously here, so the page has already reacted when
        // finish is called.
        shadowOf(camera).invokePreviewCallback(frame);
        finish(screen);
        assertEquals("lgt://pay?shop=42", replies.get(0));
    }

    @Test
    public void flashButtonSwitchesTheTorchOnAndOff() {
        QRScanPageActivity screen = openScanner(true);
        View flash = screen.findViewById(R.id.ivFlash);
        // The button toggles: the first click turns the torch on and the second turns it off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(screen).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(screen).getParameters().getFlashMode());
    }

    @Test
    public void missingCameraToastsAnError() {
        // A camera that cannot be opened only toasts. The page stays open instead of finishing.
        QRScanPageActivity screen = openScanner(false);
        assertEquals("打开相机错误", toastText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelClosesThePageWithoutReply() {
        QRScanPageActivity screen = openScanner(true);
        // Cancelling must finish the page without sending any reply.
        screen.findViewById(R.id.tvCancel).performClick();
        finish(screen);
        assertTrue(replies.isEmpty());
    }
}
