/*
 * Shows centered toasts with custom layouts. showImageToas builds a new image-and-text toast on
 * every call. showTextToas creates one text toast on its first call and reuses it afterwards,
 * replacing only its message. That cached toast is state shared by all callers.
 */
package cn.drararix.lgt.util

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.drararix.lgt.R

object ToastUtil {
    /**
     * Cached after the first text toast; it holds the application context, not the caller's.
     */
    private var toastText: Toast? = null

    /**
     * Inflates from the caller's context and sets res as the image view's background; nothing is
     * cached.
     */
    fun showImageToas(context: Context, message: String, res: Int) {

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.toast_image_layout, null)
        val message_tv = view.findViewById<TextView>(R.id.tv_message)
        val mIVFlagImg = view.findViewById<ImageView>(R.id.iv)
        mIVFlagImg.setBackgroundResource(res)
        message_tv.text = message
        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = view
        toast.show()
    }

    fun showTextToas(context: Context, message: String) {
        if (toastText == null) {
            val inflater = LayoutInflater.from(context.applicationContext)
            val view = inflater.inflate(R.layout.layout_toast_text, null)
            val message_tv = view.findViewById<TextView>(R.id.tv_message)
            message_tv.text = message
            toastText = Toast(context.applicationContext)
            // Gravity and short duration are set only when the toast is created; later calls keep
            // them.
            toastText!!.setGravity(Gravity.CENTER, 0, 0)
            toastText!!.duration = Toast.LENGTH_SHORT
            toastText!!.view = view
        } else {
            // 复用已创建的 Toast，只更新文字
            val mTVMessage = toastText!!.view.findViewById<TextView>(R.id.tv_message)
            mTVMessage.text = message
        }
        // Both branches end here, so the first call shows the new toast and later calls show the
        // same instance again with new text.
        toastText!!.show()
    }
}
