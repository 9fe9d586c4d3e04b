/*
 * Connects a Flutter app to native Android screens through one method channel. Each Dart call is
 * dispatched by name to open an activity, show a payment-password dialog, pick an image, get one
 * location fix or install an APK. The handler keeps the call's MethodChannel.Result in a shared
 * field. The answer is sent later from onActivityResult, the dialog listener, the location
 * callback or the permission callback, so replies go to whichever call arrived last. Activity
 * launches and permission requests are told apart by request codes, and keyboardType chooses which
 * extra is read when the keyboard screen returns.
 */
package cn.drararix.lgt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.Gravity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.drararix.lgt.dialog.PsdKeyboradDialog
import cn.drararix.lgt.util.ImageUtil
import cn.drararix.lgt.util.PermissionUtil
import cn.drararix.lgt.util.ScreenUtils
import cn.drararix.lgt.util.ToastUtil
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File

class MainActivity : FlutterActivity(), AMapLocationListener {

    /**
     * Every incoming call overwrites this, so a later call takes the reply slot of any earlier
     * call that is still waiting.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Built on the first location request, reused by later requests, and released in onDestroy.
     */
    private var mLocationClient: AMapLocationClient? = null
    /**
     * Set from the psdKeyboardAct arguments and read when that activity returns, so it must not
     * change between the launch and the result.
     */
    private var keyboardType = 0

    val channel = "com.lgong.lgt.Channel"
    /**
     * These codes are what onActivityResult and onRequestPermissionsResult use to tell cases
     * apart, so they must not clash with the other activities' request codes.
     */
    private val ALBUM_CODE: Int = 4
    private val SD_CARD_PERMISIONS: Int = 5
    private val LOCATION_PERMISIONS: Int = 6

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor, channel).setMethodCallHandler { call, result ->
            this.result = result
            when (call.method) {
                "psdKeyboardAct" -> {//密码键盘界面
                    // Arguments arrive as a JSON string, and the cast throws if anything else is
                    // sent. baseUrl is handed to HttpManager before the screen opens.
                    val arguments = call.arguments as String
                    val jsonObject: JSONObject = JSONObject.parseObject(arguments);
                    HttpManager.setURL(jsonObject.getString("baseUrl"))
                    // getIntValue gives 0 for a missing key, and 0 matches no case in
                    // setKeyboardType.
                    keyboardType = jsonObject.getIntValue("keyboardType");
                    PsdKeyboardActivity.invoke(
                        this,
                        keyboardType,
                        jsonObject.getString("token")
                    )
                }
                "psdKeyboardAlert" -> {//支付密码弹窗
                    val arguments = call.arguments as String
                    val jsonObject: JSONObject = JSONObject.parseObject(arguments);
                    HttpManager.setURL(jsonObject.getString("baseUrl"))
                    // The reply comes from the dialog's listener, not from an activity result.
                    psdKeyboardDialog(
                        jsonObject.getString("balance"),
                        jsonObject.getString("token")
                    )
                }
                "Map"->{//地图引导
                    val arguments = call.arguments as String
                    val jsonObject: JSONObject = JSONObject.parseObject(arguments);
                    HttpManager.setURL(jsonObject.getString("baseUrl"))
                    // Coordinates, address and name go to MapGuideActivity as extras; this branch
                    // never sends a channel reply.
                    MapGuideActivity.invoke(this,jsonObject.getDoubleValue("lat"),jsonObject.getDoubleValue("lng"),jsonObject.getString("address"),jsonObject.getString("name"))
                }
                "findPassword"->{//忘记密码
                    val arguments = call.arguments as String
                    val jsonObject: JSONObject = JSONObject.parseObject(arguments);
                    HttpManager.setURL(jsonObject.getString("baseUrl"))
                    // The reply returns in onActivityResult as the FIND_PASSWORD extra.
                    FindPasswordActivity.invoke(this,jsonObject.getString("token"),jsonObject.getString("bindPhoneNumber"),jsonObject.getString("verifyToken"),jsonObject.getString("AcctNum"))
                }
                "QRCoderScan" -> {//扫一扫
                    // The scanned value returns in onActivityResult as the QRPATH extra.
                    QRScanPageActivity.invoke(this)
                }
                "ImageToAlbum" -> {//从相册选择图片
                    // The album opens at once if access is already held, or after the permission
                    // callback grants it.
                    requestSdCardAccess()
                }
                "RequestLocation" -> {//获取定位
                    requestLocation()
                }
                "installFile" -> {//安装升级包
                    // The argument is used as a file-system path, not fetched.
                    install(call.arguments as String)
                }
            }
        }
    }

    //安装升级包
    private fun install(url: String) {
        val apkFile = File(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = Intent.ACTION_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数1 上下文, 参数2 在AndroidMainifest中的android:authorities值, 参数3  共享的文件
            val apkUri: Uri =
                FileProvider.getUriForFile(context, "cn.drararix.lgt.fileprovider", apkFile)
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        // FLAG_ACTIVITY_NEW_TASK, set above, lets the installer start in its own task.
        context.startActivity(intent)
    }

    /**
     * Results are routed by request code. Only RESULT_OK answers the pending call, so a cancelled
     * screen leaves it unanswered.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PsdKeyboardActivity.START_PSD_KEYBOARD_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setKeyboardType(data)
            }
        } else if (requestCode == FindPasswordActivity.START_FIND_PASSWORD_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                result?.success(data?.getStringExtra("FIND_PASSWORD"))
            }
        } else if (requestCode == QRScanPageActivity.START_QRSCAN_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                result?.success(data?.getStringExtra("QRPATH"))
            }
        } else if (requestCode == ALBUM_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The !! throws if the picker reports OK without an Intent or URI.
                val uri: Uri = data?.data!!
                // A null path sends nothing. A path that isFaildImage flags shows a toast and also
                // sends no reply.
                val path: String? = ImageUtil.getRealPathFromUri(contentResolver,uri)
                path?.let {
                    if (!ImageUtil.isFaildImage(path)){
                        result?.success(path)
                    }else{
                        ToastUtil.showTextToas(context,"图片被损坏")
                    }
                }

            }
        }
    }

    //keyboardType 1:注册 2：绑定手机 3：密码键盘
    private fun setKeyboardType(data: Intent?) {
        // Each type reads its own extra: 1 reads REGISTER_FIRST_PASSWORD, 2 reads
        // BIND_PHONE_PASSWORD and 3 reads PSD_KEYBOARD_ACTIVITY. Any other value sends no reply.
        when(keyboardType){
            1->{
                result?.success(data?.getStringExtra("REGISTER_FIRST_PASSWORD"))
            }
            2->{
                result?.success(data?.getStringExtra("BIND_PHONE_PASSWORD"))
            }
            3->{
                result?.success(data?.getStringExtra("PSD_KEYBOARD_ACTIVITY"))
            }
        }
    }

    /**
     * Shows the payment-password dialog and forwards whatever string its listener reports as the
     * channel reply.
     */
    private fun psdKeyboardDialog(
        balance: String,
        token: String
    ) {
        val dialog = PsdKeyboradDialog(this)
        dialog.setData(balance, token)
        dialog.setForgetPassWorldListeners(object : PsdKeyboradDialog.ForgetPassWorldListener {
            override fun success(data: String) {
                result?.success(data)
            }
        })
        dialog.show()
        // Layout changes are made after show() and written back through the attributes setter so
        // the window applies them.
        val window = dialog.window
        val attributes = window?.attributes
        window?.setGravity(Gravity.NO_GRAVITY or Gravity.TOP)
        // A fixed vertical offset of 138 pixels, measured from the top edge chosen by the gravity
        // above.
        attributes?.y = 138
        // The width is the screen width minus 86 dp as converted by dip2px. For example, if
        // dip2px(86f) returned 258 on a 1080-pixel screen, the dialog would be 822 pixels wide.
        attributes?.width = ScreenUtils.getScreenWidth() - ScreenUtils.dip2px(86f)
        dialog.window?.attributes = attributes
    }


    //从相册选择图片
    private fun getImageToAlbum() {
        // Picks from external image content; the chosen item's content URI comes back in
        // onActivityResult under ALBUM_CODE.
        val i = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        i.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        );
        startActivityForResult(i, ALBUM_CODE)
    }

    //获取定位
    private fun getLocation() {
        // The client and its options are built only once; later requests just call startLocation
        // again.
        if (null == mLocationClient) {
            mLocationClient = AMapLocationClient(this)
            val mLocationOption = AMapLocationClientOption()
            //高精度定位模式
            mLocationOption.locationMode =
                AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // In one-shot mode each startLocation delivers a single fix to onLocationChanged, so
            // every RequestLocation call restarts it.
            mLocationOption.isOnceLocation = true
            //单次定位时取最近精度最高的结果
            mLocationOption.isOnceLocationLatest = true
            //关闭缓存机制
            mLocationOption.isLocationCacheEnable = false
            mLocationClient?.setLocationOption(mLocationOption)
            mLocationClient?.setLocationListener(this)
        }
        //启动定位
        mLocationClient?.startLocation()
    }

    //定位回调
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        // A null location is ignored and gets no reply. errorCode 0 means success.
        aMapLocation?.let {
            if (it.errorCode == 0) {
                // The address parts are joined with no separators, from province down to street
                // number.
                val address = "${aMapLocation.province}${aMapLocation.city}${aMapLocation.district}${aMapLocation.street}${aMapLocation.streetNum}"
                // The JSON is built by hand and every value is a quoted string. For example, lat
                // 31.2 and lng 121.5 give {"lat":"31.2","lng":"121.5",...}.
                val locationJson ="{\"lat\":\"${aMapLocation.latitude}\",\"lng\":\"${aMapLocation.longitude}\",\"adCode\":\"${aMapLocation.adCode}\",\"address\":\"${address}\"" +
                        ",\"place\":\"${aMapLocation.poiName}\"}"
                result?.success(locationJson)
            } else {
                ToastUtil.showTextToas(this, "定位失败,请在设置中开启该应用定位权限或检查网络")
                // A failed fix still answers, with zero coordinates as strings and no adCode,
                // address or place keys.
                result?.success("{\"lat\":\"0\",\"lng\":\"0\"}")
            }
        }
    }

    //判断sd卡读写权限
    private fun requestSdCardAccess() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Permission is requested only when both checks fail; otherwise the album opens right
        // away. The outcome arrives under SD_CARD_PERMISIONS.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                SD_CARD_PERMISIONS
            )
        } else {
            getImageToAlbum()
        }
    }

    //判断定位权限
    private fun requestLocation() {

        val permissions =
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // As with storage, the request happens only when both location checks fail; otherwise the
        // fix starts at once.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                permissions,
                LOCATION_PERMISIONS
            )
        } else {
            getLocation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // PermissionUtil.verifyPermissions decides from grantResults. A refused storage request
        // only shows a toast and sends no reply.
        if (requestCode == SD_CARD_PERMISIONS) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // 已获得存储权限，打开相册
                getImageToAlbum()
            } else {
                ToastUtil.showTextToas(context, "需要存储权限")
            }
        } else if (requestCode == LOCATION_PERMISIONS) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                getLocation()
            } else {
                ToastUtil.showTextToas(context, "需要位置权限")
                // A refused location request replies with the same zero coordinates as a failed
                // fix.
                result?.success("{\"lat\":\"0\",\"lng\":\"0\"}")
            }
        } else {
            // Other request codes are left to FlutterActivity's own handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops and releases the location client, if one was ever created.
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
    }
}
