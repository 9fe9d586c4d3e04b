/*
 * Hosts a camera QR scanner and returns the decoded text to the activity that opened it. invoke
 * starts the page for a result; onStart starts the camera and spotting, and onStop stops the
 * camera. When a code is decoded, the text goes under QRPATH with RESULT_OK and the page closes.
 */
package cn.drararix.lgt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import cn.drararix.lgt.util.ToastUtil

import com.gyf.immersionbar.ImmersionBar

/**
 * 二维码扫描页面
 * */
class QRScanPageActivity : AppCompatActivity(), QRCodeView.Delegate {

    /**
     * Set only by the flash button, so it is not cleared when onStop stops the camera.
     */
    private var hasFlash = false

    companion object {
        //打开扫描二维码页面请求码
        const val START_QRSCAN_ACTIVITY_CODE = 3

        //扫描二维码页面返回具体的路径
        const val QRPATH = "QRPATH"

        fun invoke(context: Context) {
            val intent = Intent(context, QRScanPageActivity::class.java)
            (context as Activity).startActivityForResult(intent, START_QRSCAN_ACTIVITY_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(R.color.blackFont).fitsSystemWindows(true).init()
        setContentView(R.layout.activity_qr_scan)
        findViewById<ZXingView>(R.id.zxingview).setDelegate(this)
        // Closing without setResult gives the caller RESULT_CANCELED and no data.
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { this@QRScanPageActivity.finish() }
        findViewById<ImageView>(R.id.ivFlash).setOnClickListener {
            if (!hasFlash) {
                hasFlash = true
                findViewById<ZXingView>(R.id.zxingview).openFlashlight()
            } else {
                hasFlash = false
                findViewById<ZXingView>(R.id.zxingview).closeFlashlight()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The camera must be running before spotting begins.
        findViewById<ZXingView>(R.id.zxingview).startCamera()
        findViewById<ZXingView>(R.id.zxingview).startSpotAndShowRect()
    }

    override fun onStop() {
        findViewById<ZXingView>(R.id.zxingview).stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<ZXingView>(R.id.zxingview).onDestroy()
    }

    override fun onScanQRCodeSuccess(result: String?) {
        val intent = Intent()
        // A null result is stored as it is.
        intent.putExtra(QRPATH, result)
        setResult(Activity.RESULT_OK, intent)
        this.finish()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
    }

    override fun onScanQRCodeOpenCameraError() {
        // Only a toast is shown, and the page stays open.
        ToastUtil.showTextToas(this, "打开相机错误")
    }
}
