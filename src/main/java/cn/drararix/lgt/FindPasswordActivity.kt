/*
 * Runs a password-reset screen. It shows the bound phone number, counts down a resend timer for
 * the SMS code, and submits a new password once both PassGuard fields match. Callers open it
 * through the companion invoke, which passes the tokens, phone and account number as extras and
 * waits for a result. On create, initData fetches the keys and license, and only that reply
 * configures both password fields. getCode replaces verifyToken, and findPasswordVerify sends it
 * together with the ciphertext, randomKey and typed code.
 */
package cn.drararix.lgt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher

import cn.passguard.PassGuardEdit
import cn.drararix.lgt.dialog.CommonDialog
import cn.drararix.lgt.util.StringUtil
import cn.drararix.lgt.util.ToastUtil

import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar

import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_find_password.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FindPasswordActivity : Activity() {

    private var mHandler: MyHandler = MyHandler()


    /**
     * Drives the resend countdown. Each message lowers sleepSeconds by one and queues the next
     * tick a second later, so the chain keeps itself going until the count passes zero.
     */
    inner class MyHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sleepSeconds -= 1
            // Starting from 60, the ticks show 59s down to 0s. The tick after 0 makes the count
            // -1, which resets it to 60 and re-enables the button instead of queuing another tick.
            if (sleepSeconds < 0) {
                sleepSeconds = 60
                tvCode.text = "获取验证码"
                setCodeStyle(true)
            } else {
                sendEmptyMessageDelayed(0, 1000)
                tvCode.text = "${sleepSeconds}s重发"
                setCodeStyle(false)
            }
        }
    }

    private var sleepSeconds: Int = 60
    private var randomValue: String = ""
    private var rsaPublicContent: String = ""
    /**
     * Filled from random_key in initData's reply and sent as randomKey on submit. It stays empty
     * if that reply never arrives.
     */
    private var randomKey: String = ""
    private var token: String = ""
    /**
     * Starts as the intent extra and is replaced by the token from each successful code request.
     * findPasswordVerify sends whichever value is current.
     */
    private var verifyToken: String = ""

    companion object {
        /**
         * The context must be an Activity, because it is cast to one in order to start this screen
         * for a result.
         */
        operator fun invoke(context: Context, token: String, bindPhoneNumber: String, verifyToken: String, acctNum: String) {
            val intent = Intent(context, FindPasswordActivity::class.java)
            intent.putExtra(TOKEN, token)
            intent.putExtra(PHONE, bindPhoneNumber)
            intent.putExtra(VERIFY_TOKEN, verifyToken)
            intent.putExtra(ACCT_NUM, acctNum)
            (context as Activity).startActivityForResult(intent, START_FIND_PASSWORD_ACTIVITY_CODE)
        }

        /**
         * On success the result intent carries FIND_PASSWORD set to "success", with RESULT_OK.
         */
        const val START_FIND_PASSWORD_ACTIVITY_CODE: Int = 2

        private const val TOKEN = "TOKEN"
        private const val PHONE = "PHONE"
        private const val VERIFY_TOKEN = "VERIFY_TOKEN"
        private const val ACCT_NUM = "ACCT_NUM"

        const val FIND_PASSWORD = "FIND_PASSWORD"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Loaded before setContentView inflates the PassGuardEdit views.
        System.loadLibrary("PassGuard")
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .init()
        setContentView(R.layout.activity_find_password)
        token = intent.getStringExtra(TOKEN)
        verifyToken = intent.getStringExtra(VERIFY_TOKEN)
        tvPhone.text = intent.getStringExtra(PHONE)

        // Starts the countdown on opening without calling getCode, so the code button is disabled
        // for the first 60 seconds.
        mHandler.sendEmptyMessageDelayed(0, 1000)
        tvCode.setOnClickListener {
            // Set at once because the first tick comes a second later. A tick still pending from
            // the open is dropped, so only one tick chain runs.
            tvCode.text = "60s重发"
            setCodeStyle(false)
            getCode()
            mHandler.removeMessages(0)
            mHandler.sendEmptyMessageDelayed(0, 1000)
        }
        llBack.setOnClickListener {
            psdEditText1.StopPassGuardKeyBoard()
            psdEditText2.StopPassGuardKeyBoard()
            finish()
        }
        tvComplete.setOnClickListener {
            // Compares the two fields by their md5 values. When they match, only the second
            // field's ciphertext is sent.
            if (psdEditText1.md5 == psdEditText2.md5) {
                findPasswordVerify()
            } else {
                ToastUtil.showTextToas(this, "两次密码输入不一致")
            }
        }

        ivWarn.setOnClickListener {
            val dialog: CommonDialog = CommonDialog(this)
            dialog.setMessage("该手机号为银行预留手机号")
            dialog.setSingle(true)
            dialog.setPositive("我知道了")
            dialog.setOnClickBottomListener(object : CommonDialog.OnClickBottomListener {
                override fun onNegtiveClick() {

                }

                override fun onPositiveClick() {
                    dialog.dismiss()
                }

            })
            dialog.show()
        }

        initData()
    }

    private fun getCode() {
        GlobalScope.launch {
            // The request runs off the main thread, and its reply is applied on Main. A null reply
            // keeps the previous verifyToken.
            val result = HttpManager.findPasswordApply(this@FindPasswordActivity, token, intent.getStringExtra(ACCT_NUM))
            withContext(Dispatchers.Main) {
                result?.run {
                    verifyToken = StringUtil.getStrNotNull(result.getString("token"))
                }
            }
        }
    }

    private fun findPasswordVerify() {
        val map: LinkedHashMap<String, String> = LinkedHashMap()
        // LinkedHashMap keeps insertion order, so the JSON body lists password, randomKey, token
        // and verifyCode in that order.
        map.put("password", psdEditText2.rsaaesCiphertext)
        map.put("randomKey", randomKey)
        map.put("token", verifyToken)
        map.put("verifyCode", etCode.text.toString())

        GlobalScope.launch {
            val result = HttpManager.findPasswordVerify(this@FindPasswordActivity, token, JSONObject.toJSONString(map))
            withContext(Dispatchers.Main) {
                result?.run {
                    psdEditText1.StopPassGuardKeyBoard()
                    psdEditText2.StopPassGuardKeyBoard()
                    ToastUtil.showTextToas(this@FindPasswordActivity, "密码设置成功")
                    val intent: Intent = Intent()
                    intent.putExtra(FIND_PASSWORD, "success")
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    private fun setCodeStyle(enable: Boolean) {
        if (enable) {
            tvCode.isEnabled = true
            tvCode.setTextColor(Color.parseColor("#338CFF"))
            tvCode.setBackgroundResource(R.drawable.bg_code)
        } else {
            tvCode.isEnabled = false
            tvCode.setTextColor(Color.parseColor("#47191F25"))
            tvCode.setBackgroundResource(R.drawable.bg_code_noselect)
        }
    }

    private fun initData() {
        GlobalScope.launch {
            // Both password fields need the keys from this reply, so they are configured only
            // here, after it arrives.
            val result = HttpManager.getRodom(this@FindPasswordActivity, token)
            withContext(Dispatchers.Main) {
                result?.run {
                    randomKey = StringUtil.getStrNotNull(result.getString("random_key"))
                    randomValue = StringUtil.getStrNotNull(result.getString("random_value"))
                    rsaPublicContent = StringUtil.getStrNotNull(result.getString("rsa_public_content"))
                    PassGuardEdit.setLicense(StringUtil.getStrNotNull(result.getString("license")))
                    setPassGuard(psdEditText1)
                    setPassGuard(psdEditText2)
                } ?: run {
                    finish()
                }
            }
        }
    }

    fun setPassGuard(psdEditText: PassGuardEdit) {
        psdEditText.setCipherKey(randomValue)
        psdEditText.setPublicKey(rsaPublicContent)
        // Limits input to 6 characters from the regex's set, entered on the number pad.
        psdEditText.setMaxLength(6)
        psdEditText.setClip(false)
        psdEditText.setButtonPress(false)
        psdEditText.setButtonPressAnim(false)
        psdEditText.setWatchOutside(false)
        psdEditText.useNumberPad(true)
        psdEditText.setInputRegex("[a-zA-Z0-9@_\\.]")
        psdEditText.initPassGuardKeyBoard()
        // An edit in either field rechecks both fields, so the complete button follows their
        // combined state.
        psdEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                txtChange()
            }
        })
    }

    private fun txtChange() {
        // The complete button is enabled only while both fields hold at least one character.
        // Equality is checked later, on click.
        if (psdEditText1.length > 0 && psdEditText2.length > 0) {
            tvComplete.isEnabled = true
            tvComplete.setBackgroundResource(R.drawable.bg_btn)
        } else {
            tvComplete.isEnabled = false
            tvComplete.setBackgroundResource(R.drawable.bg_no_selector)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tick so the handler stops changing tvCode once the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null)
    }


}
