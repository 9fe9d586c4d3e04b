/*
 * Collects a six-character password through a PassGuard secure keyboard inside a dialog and
 * reports the result to a listener as a JSON string. Callers pass balance and token through
 * setData before the dialog is shown. onCreate then shows the balance and starts initData, which
 * fetches key material in the background and configures the keyboard on the main thread. When the
 * field reaches six characters, validatePassword sends the ciphertext and maps the server's code
 * to one of the listener's codes.
 */
package cn.drararix.lgt.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView
import cn.passguard.PassGuardEdit
import cn.drararix.lgt.HttpManager
import cn.drararix.lgt.R
import cn.drararix.lgt.util.StringUtil
import cn.drararix.lgt.widgets.EditTextPassWorld
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every outcome leaves through forgetPassWorldListener, with a code of 10000, 10001, 10002 or
 * 10003.
 */
class PsdKeyboradDialog(context: Context): Dialog(context, R.style.CustomDialog) {

    var forgetPassWorldListener:ForgetPassWorldListener?=null
    /**
     * Read once in onCreate, so setData must be called before the dialog is first shown.
     */
    var balance = ""
    var token = ""
    /**
     * Holds the delayed keyboard start. It is cleared on close, on forget-password and when the
     * key fetch fails.
     */
    val mHandler = Handler()
    var mContext:Context? = null
    init {
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The native library is loaded before the layout inflates the PassGuardEdit view, whose
        // native calls need it.
        System.loadLibrary("PassGuard")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_psd_keyboard)
        this.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            // Drops a keyboard start that is still pending, so it cannot fire after the dialog is
            // gone.
            mHandler.removeCallbacksAndMessages(null)
            this.findViewById<PassGuardEdit>(R.id.psdEditText).StopPassGuardKeyBoard()
            dismiss()
        }
        this.findViewById<TextView>(R.id.tvForgetPassWorld).setOnClickListener {
            mHandler.removeCallbacksAndMessages(null)
            dismiss()
            this.findViewById<PassGuardEdit>(R.id.psdEditText).StopPassGuardKeyBoard()
            // Code 10001 tells the listener the user chose forget-password, although the callback
            // is named success.
            forgetPassWorldListener?.success("{\"code\":10001}")
        }
        val tvBalance = this.findViewById<TextView>(R.id.tvBalance)
        tvBalance.text = "¥ " + balance
        initData()

    }


    fun setData(paramBalance:String,paramToken:String){
        balance = paramBalance
        token = paramToken
    }


     private fun initData(){
        mContext?.apply {
            // The network call runs off the main thread. Its result is handled on Main because
            // views are touched there.
            GlobalScope.launch {
                val rodom = HttpManager.getRodom(this@apply,token)
                withContext(Dispatchers.Main){
                    // Closed before the answer came: the keyboard is neither set up nor started.
                    if (!this@PsdKeyboradDialog.isShowing) return@withContext
                    rodom?.apply {
                        val randomKey = StringUtil.getStrNotNull(rodom.getString("random_key"))
                        val randomValue = StringUtil.getStrNotNull(rodom.getString("random_value"))
                        val rsaPublicContent = StringUtil.getStrNotNull(rodom.getString("rsa_public_content"))
                        val keyboardLicense = StringUtil.getStrNotNull(rodom.getString("license"))

                        initPassGuard(keyboardLicense,randomKey,randomValue,rsaPublicContent,token)
                    }?:run{
                        mHandler.removeCallbacksAndMessages(null)
                        dismiss()
                    }
                }
            }
        }
    }

     internal fun initPassGuard(keyboardLicense: String, randomKey: String, randomValue: String, rsaPublicContent: String,token:String) {
        PassGuardEdit.setLicense(keyboardLicense)
        val mPsdEditText = this.findViewById<PassGuardEdit>(R.id.psdEditText)
        // The widget gets randomValue as its cipher key. randomKey is not given to it and only
        // travels with the validation request and the success result.
        mPsdEditText.setCipherKey(randomValue)
        mPsdEditText.setPublicKey(rsaPublicContent)
        // Six matches the length check in onTextChanged that triggers validation.
        mPsdEditText.setMaxLength(6)
        mPsdEditText.setClip(false)
        mPsdEditText.setButtonPress(false)
        mPsdEditText.setButtonPressAnim(false)
        mPsdEditText.setWatchOutside(false)
        mPsdEditText.useNumberPad(true)
        // Only letters, digits, '@', '_' and '.' are accepted per character.
        mPsdEditText.setInputRegex("[a-zA-Z0-9@_\\.]")
        mPsdEditText.initPassGuardKeyBoard()
        // The keyboard opens 100 ms after setup; ivClose, tvForgetPassWorld and a null key
        // response cancel this through mHandler.
        mHandler.postDelayed({
            mPsdEditText.StartPassGuardKeyBoard()
        }, 100L)

        mPsdEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The dot display mirrors the current length. For example, when the sixth character
            // brings the length to 6, validation starts with the randomKey and token captured at
            // setup.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val length = this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).length
                this@PsdKeyboradDialog.findViewById<EditTextPassWorld>(R.id.editTextPassWorld).setData(this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).length)
                if(length == 6){
                    validatePassword(randomKey,token)
                }
            }

        })
    }


    private fun validatePassword(randomKey: String,token:String){
         // Input stops while the request is in flight, so no seventh character can be typed.
         this.findViewById<PassGuardEdit>(R.id.psdEditText).StopPassGuardKeyBoard()
         mContext?.apply {
             GlobalScope.launch {
                 // The ciphertext is read when the request is sent and again, unchanged, when the
                 // success result is built.
                 val validatePassword = HttpManager.validatePassword(this@apply,this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).rsaaesCiphertext,randomKey,token)
                 withContext(Dispatchers.Main){
                     validatePassword?.apply {
                         // The dialog closes before the listener runs, whatever the code.
                         this@PsdKeyboradDialog.dismiss()
                         val s:String
                         // Server 10000 becomes success with the randomKey and ciphertext, 33333
                         // becomes 10002, and any other code becomes 10003.
                         if(validatePassword.getString("code") == "10000"){
                             s = "{\"code\":10000,\"randomKey\":\"$randomKey\",\"password\":\"${this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).rsaaesCiphertext}\"}"
                         }else if(validatePassword.getString("code") == "33333"){
                             // JSON.toJSONString quotes and escapes the message, so quotes in it
                             // cannot break the built JSON.
                             s = "{\"code\":10002,\"message\":${JSON.toJSONString(StringUtil.getStrNotNull(validatePassword.getString("message")))}}"
                         }else{
                             s = "{\"code\":10003,\"message\":${JSON.toJSONString(StringUtil.getStrNotNull(validatePassword.getString("message")))}}"
                         }
                         forgetPassWorldListener?.success(s)

                     } ?: run {
                         // No answer: the field is emptied and the keyboard started again for a retry.
                         this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).clear()
                         this@PsdKeyboradDialog.findViewById<PassGuardEdit>(R.id.psdEditText).StartPassGuardKeyBoard()
                     }
                 }
             }


         }
    }




    /**
     * Has the same effect as assigning forgetPassWorldListener directly.
     */
    public fun setForgetPassWorldListeners(listener:ForgetPassWorldListener){
        forgetPassWorldListener = listener
    }


    interface ForgetPassWorldListener{
        fun success(data:String)
    }

}
