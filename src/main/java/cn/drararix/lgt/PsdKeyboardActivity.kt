/*
 * Shows a six-character payment-password keyboard built on PassGuardEdit and returns the encrypted
 * password to the calling activity through setResult. It first fetches a random key, random value,
 * RSA public key and license from the server, and only then configures the field, because the
 * field needs those values. The keyboard type from the intent picks the flow. Type 1 collects the
 * password twice and returns it when both digests match. Types 2 and 3 send the ciphertext to the
 * server and return it under a type-specific extra key. Network calls run in GlobalScope and
 * switch to the main thread before touching views or fields.
 */
package cn.drararix.lgt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import cn.passguard.PassGuardEdit
import cn.drararix.lgt.dialog.CommonDialog
import cn.drararix.lgt.util.StringUtil.getStrNotNull
import cn.drararix.lgt.util.ToastUtil
import cn.drararix.lgt.widgets.EditTextPassWorld

import com.gyf.immersionbar.ImmersionBar

import kotlinx.android.synthetic.main.activity_psd_keyboard.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PsdKeyboardActivity : Activity() {

    companion object {

        const val REGISTER_FIRST_PASSWORD = "REGISTER_FIRST_PASSWORD"

        const val BIND_PHONE_PASSWORD = "BIND_PHONE_PASSWORD"

        /**
         * Result extra key for keyboard type 3; callers must read this string value, which differs
         * from the constant's name.
         */
        const val CHANGE_BANK_CARD = "PSD_KEYBOARD_ACTIVITY"

        const val START_PSD_KEYBOARD_ACTIVITY_CODE = 1

        private const val TOKEN = "TOKEN"

        private const val KEYBOARD_TYPE = "KEYBOARD_TYPE"

        /**
         * The context is cast to Activity, so any other Context throws ClassCastException. Results
         * arrive in the caller's onActivityResult with request code 1. Types other than 1, 2 or 3
         * leave the title unset, and setIntentType does nothing for them.
         */
        fun invoke(context: Context, keyBoardType: Int, token: String) {
            val intent = Intent(context, PsdKeyboardActivity::class.java)
            intent.putExtra(KEYBOARD_TYPE, keyBoardType)
            intent.putExtra(TOKEN, token)
            (context as Activity).startActivityForResult(intent, START_PSD_KEYBOARD_ACTIVITY_CODE)
        }
    }

    /**
     * Stays 0 when the extra is missing, which matches no branch in initTitle or setIntentType.
     */
    private var keyboardType = 0

    /**
     * randomValue, rsaPublicContent and randomKey stay empty until initData's server reply
     * arrives; setPassGuard and the result JSON read them afterwards.
     */
    private var randomValue = ""

    private var rsaPublicContent = ""

    private var randomKey = ""

    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The native library is loaded before any PassGuardEdit call; setLicense in initPassGuard
        // depends on it.
        System.loadLibrary("PassGuard")
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .fitsSystemWindows(true)
            .init()
        setContentView(R.layout.activity_psd_keyboard)
        keyboardType = intent.getIntExtra(KEYBOARD_TYPE, 0)
        // Declared non-null, so the TOKEN extra must be present; invoke always sets it.
        token = intent.getStringExtra(TOKEN)
        initData()
        initTitle()
        tvCancel.setOnClickListener { finish() }
    }

    private fun initData() {
        //从服务器获取当轮随机数和版权控制信息，在初始化键盘之前先获取
        GlobalScope.launch {
            val json = HttpManager.getRodom(this@PsdKeyboardActivity, token)
            withContext(Dispatchers.Main) {
                // A null reply means the keyboard can never be configured, so the screen closes
                // without setting a result.
                if (json != null) {
                    randomKey = getStrNotNull(json.getString("random_key"))
                    randomValue = getStrNotNull(json.getString("random_value"))
                    rsaPublicContent = getStrNotNull(json.getString("rsa_public_content")) //rsa公钥信息
                    // The license is applied last because setPassGuard reads randomValue and
                    // rsaPublicContent, which must already be stored.
                    initPassGuard(getStrNotNull(json.getString("license")))
                } else
                    finish()
            }
        }
    }

    private fun initTitle() {
        when (keyboardType) {
            1 -> {
                //注册时两次键盘
                tvTitle.text = "请设置账户的支付密码"
            }
            2 -> {
                tvTitle.text = "请输入账户的支付密码"
            }
            3 -> {
                //更换银行卡
                tvTitle.text = "请输入账户的支付密码"
            }
        }
    }

    internal fun initPassGuard(keyboardLicense: String) {
        PassGuardEdit.setLicense(keyboardLicense)  //先设置License 注意加载so文件
        val psdEditText1 = findViewById<PassGuardEdit>(R.id.psdEditText1)  //获取键盘控件对象
        val editTextPassWorld1 = findViewById<EditTextPassWorld>(R.id.editTextPassWorld1)  //获取键盘控件对象
        setPassGuard(psdEditText1, editTextPassWorld1)

    }

    /**
     * Used for the first field at start-up and again for the second field in the type 1
     * confirmation step, so both fields get identical key, length and regex settings.
     */
    private fun setPassGuard(psdEditText: PassGuardEdit, editTextPassWorld: EditTextPassWorld) {
        psdEditText.setCipherKey(randomValue)    //从服务器端获取的随机数
        psdEditText.setPublicKey(rsaPublicContent)    //RSA加密的公钥内容
        psdEditText.setMaxLength(6)              //设置输入字符上限
        psdEditText.setClip(false)
        psdEditText.setButtonPress(false)
        psdEditText.setButtonPressAnim(false)
        psdEditText.setWatchOutside(false)
        psdEditText.useNumberPad(true)             //使用数字键盘
        psdEditText.setInputRegex("[a-zA-Z0-9@_\\.]")//设置输入正则限制，允许输入的字符
        //设置密码时拒绝连续或重复的简单密码
        if (keyboardType == 1)
            // This tempered pattern fails any input containing one of the listed six-digit runs;
            // for example 123456 fails and 135790 passes. The result is only read by checkMatch
            // once six characters are entered.
            psdEditText.setMatchRegex("^((?!012345|123456|234567|345678|456789|987654|876543|765432|654321|543210|000000|111111|222222|333333|444444|555555|666666|777777|888888|999999).)*$")
        psdEditText.initPassGuardKeyBoard()      //初始化键盘
        psdEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change updates the dot display. When length reaches 6, type 1 also needs
                // checkMatch to pass; otherwise a toast is shown and the field is left as typed.
                var length = psdEditText.length
                editTextPassWorld.setData(psdEditText.length)
                if (length == 6) {
                    if (keyboardType == 1) {
                        if (psdEditText.checkMatch())
                            setIntentType()
                        else
                            ToastUtil.showTextToas(
                                this@PsdKeyboardActivity,
                                "密码过于简单请重新输入"
                            )
                    } else
                        setIntentType()
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })
    }


    private fun setIntentType() {
        when (keyboardType) {
            1 -> {
                var passGuardEdit: PassGuardEdit = findViewById(R.id.psdEditText2)
                // The watcher on both fields reaches this method, so the second field's digest
                // decides the step. If it is empty, the first entry has just finished and the
                // second field is shown. If it is filled and equals the first, the password is
                // returned. If it is filled and differs, only a toast appears. Example: entering
                // 246813 opens the second field, and entering 246813 again returns the result.
                if (passGuardEdit.md5 != null && passGuardEdit.md5.isNotEmpty() && findViewById<PassGuardEdit>(R.id.psdEditText1).md5 == findViewById<PassGuardEdit>(R.id.psdEditText2).md5) {
                    findViewById<PassGuardEdit>(R.id.psdEditText2).StopPassGuardKeyBoard()
                    // The randomKey is paired with the ciphertext so the receiver can match it to
                    // the server round that supplied the cipher key.
                    val registerFirstPassword =
                        "{\"randomKey\":\"$randomKey\",\"password\":\"${findViewById<PassGuardEdit>(R.id.psdEditText2).rsaaesCiphertext}\"}"
                    val intent = Intent()
                    intent.putExtra(REGISTER_FIRST_PASSWORD, registerFirstPassword)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else if (passGuardEdit.md5 != null && passGuardEdit.md5.isNotEmpty()) {
                    ToastUtil.showTextToas(
                        this, "两次密码输入不一致"
                    )
                } else {
                    tvTitle.text = "请再次输入密码"
                    frameLayout1.visibility = View.GONE
                    frameLayout2.visibility = View.VISIBLE
                    var psdEditText2 = findViewById<PassGuardEdit>(R.id.psdEditText2)  //获取键盘控件对象
                    var editTextPassWorld2 =
                        findViewById<EditTextPassWorld>(R.id.editTextPassWorld2)  //获取键盘控件对象
                    setPassGuard(psdEditText2, editTextPassWorld2)
                }
            }
            2 -> {
                validatePassword(BIND_PHONE_PASSWORD)
            }
            3 -> {
                validatePassword(CHANGE_BANK_CARD)
            }
        }
    }

    /**
     * 验证密码（远程）
     *
     * @param type 密码类型
     */
    private fun validatePassword(type: String) {
        var psdEditText1 = findViewById<PassGuardEdit>(R.id.psdEditText1)
        // The keyboard is stopped before the ciphertext is read in the coroutine.
        psdEditText1.StopPassGuardKeyBoard()
        GlobalScope.launch {
            var psdRSACiphertext = psdEditText1.rsaaesCiphertext
            var json = HttpManager.validatePassword(
                this@PsdKeyboardActivity,
                psdRSACiphertext,
                randomKey,
                token
            )
            withContext(Dispatchers.Main) {
                json?.let {
                    // Code 10000 returns the ciphertext JSON under the given type key, and 33333
                    // offers the retry or recovery dialog. Any other code only shows the server
                    // message and leaves the entry in the field.
                    if (it.getString("code") == "10000") {
                        var registerFirstPassword =
                            "{\"randomKey\":\"$randomKey\",\"password\":\"${findViewById<PassGuardEdit>(R.id.psdEditText1).rsaaesCiphertext}\"}"
                        val intent = Intent()
                        intent.putExtra(type, registerFirstPassword)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else if (it.getString("code") == "33333")
                        showDialog(getStrNotNull(it.getString("message")), type)
                    else
                        ToastUtil.showTextToas(
                            this@PsdKeyboardActivity, getStrNotNull(
                                it.getString("message")
                            )
                        )
                } ?: run {
                    // No answer: the field is emptied and the keyboard started again for a retry.
                    psdEditText1.clear()
                    psdEditText1.StartPassGuardKeyBoard()
                }
            }
        }
    }

    /**
     * 密码验证失败时弹框提示
     * @param content 提示信息
     * @param type 类型
     */
    private fun showDialog(content: String, type: String) {
        val commonDialog = CommonDialog(this)
        commonDialog.setMessage(content)
        commonDialog.setTitle("")
        commonDialog.setNegtive("找回密码")
        commonDialog.setPositive("重试")
        commonDialog.setOnClickBottomListener(object :
            CommonDialog.OnClickBottomListener {
            // Retry just dismisses the dialog and empties the first field for another entry.
            override fun onPositiveClick() {
                commonDialog.dismiss()
                findViewById<PassGuardEdit>(R.id.psdEditText1).clear()
            }

            override fun onNegtiveClick() {
                commonDialog.dismiss()
                val intent = Intent()
                // Returns the marker string "forgetPassWord" instead of a ciphertext JSON, so the
                // caller can tell a recovery request from a validated password.
                intent.putExtra(type, "forgetPassWord")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        commonDialog.show()
    }

}
