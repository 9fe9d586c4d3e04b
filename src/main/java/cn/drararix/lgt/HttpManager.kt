package cn.drararix.lgt

import android.content.Context

import cn.drararix.lgt.util.getExec
import cn.drararix.lgt.util.postExec

import com.alibaba.fastjson.JSONObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import java.net.URLEncoder

object HttpManager {

    /**
     * Base address that every request prefixes. It stays empty until setURL runs, and each path is
     * appended with no separator, so the base must end with "/".
     */
    private var URL = ""

    fun setURL(url: String) {
        URL = url
    }

    /**
     * Sends the fixed body {"flagChnl": "ANDROID"} with the token and parses the reply into a
     * JSONObject. It returns null when postExec yields null.
     */
    suspend fun getRodom(context: Context, token:String): JSONObject? {
        val url = URL + "api/wallet/get_rodom"

        val type = "application/json;charset=UTF-8".toMediaTypeOrNull()
       val json =  "{\"flagChnl\": \"ANDROID\"}"
        val body = json.toRequestBody(type)
        val post = postExec(context,url = url, body = body, token = token)
        return if (post != null) {
            JSONObject.parseObject(post)
        } else {
            null
        }
    }

    suspend fun validatePassword(context: Context, password:String, randomKey: String, token:String): JSONObject? {
        // Both values are URL-encoded into the query string, so a password such as "a b&c" becomes
        // "a+b%26c" and its "&" cannot split the query.
        val url = URL + "api/wallet/validate_password?password=" + URLEncoder.encode(password, "UTF-8") + "&randomKey=" + URLEncoder.encode(randomKey, "UTF-8")

        val exec = getExec(context, url,token)

        return if (exec != null) {
            JSONObject.parseObject(exec)
        } else {
            null
        }

    }
    suspend fun findPasswordApply(context: Context, token: String, bankAccount: String): JSONObject? {
        // Follows the same encode-then-GET pattern as validatePassword, with null passed through
        // when getExec returns null.
        val url = URL + "api/wallet/find_password_apply?bankAccount=" + URLEncoder.encode(bankAccount, "UTF-8")

        val exec = getExec(context, url,token)

        return if (exec != null) {
            JSONObject.parseObject(exec)
        } else {
            null
        }

    }

    /**
     * The caller supplies the whole JSON body, and the raw reply string is returned unparsed,
     * unlike the other calls.
     */
    suspend fun findPasswordVerify(context: Context, token: String, json: String): String? {
        val url = URL + "api/wallet/find_password_verify"

        val type = "application/json;charset=UTF-8".toMediaTypeOrNull()
        val body = json.toRequestBody(type)
        return postExec(context,url = url, body = body, token = token)
    }
}
