/*
 * Sends authorized GET and POST requests through one shared OkHttp client and turns the server's
 * JSON reply into the string under its data field. getExec and postExec build a request carrying a
 * Bearer token, execute it, and pass the response to dealResponse, which parses the body with
 * fastjson, checks the code field and returns null on any failure. Every failure path that shows a
 * toast does so on the main dispatcher, and only when the given Context is an Activity. The
 * client's TLS setup comes from getOkHttpClientBuilder, and LoggingInterceptor logs request and
 * response bodies.
 */
package cn.drararix.lgt.util

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSONObject
import java.io.IOException
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

        /**
         * 实例化OkHttp
         */
        var mOkHttpClient: OkHttpClient = getOkHttpClientBuilder()
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                // Rebuilds the request without changes, so each call proceeds exactly as issued; a
                // header added here would apply to every call made through mOkHttpClient.
                val requestBuilder = originalRequest.newBuilder()
                val req = requestBuilder.build()
                chain.proceed(req)
            }
            .build()

        /**
         * 使用系统默认的证书与主机名校验
         */
        fun getOkHttpClientBuilder(): OkHttpClient.Builder {
            // 系统默认的TrustManager，校验服务器证书链
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
            // 安装这个 TrustManager 到SSLContext
            val sc = SSLContext.getInstance("SSL")
            // No key managers are passed, so no client certificate is offered during the
            // handshake.
            sc.init(null, trustManagers, SecureRandom())
            // 获取SSLSocketFactory
            val sslSocketFactory: SSLSocketFactory = sc.socketFactory
            // 创建OkHttpClient.Builder
            val builder = OkHttpClient.Builder()
            // 设置SSLSocketFactory和TrustManager
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
            // 主机名由OkHttp默认的HostnameVerifier校验
            return builder
        }

        /**
         * Logs the method, URL and request body before proceeding, then logs up to 1 MiB of the
         * response body.
         */
        class LoggingInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                //这个chain里面包含了request和response，所以你要什么都可以从这里拿
                val request = chain.request()
                val t1 = System.nanoTime() //请求发起的时间
                val requestBody = request.body
                var bodyStr: String? = null
                if (requestBody != null) {
                    val buffer = Buffer()
                    requestBody.writeTo(buffer)
                    // The body is written into a memory buffer and read back with the platform
                    // default charset, leaving the request itself unchanged for sending.
                    bodyStr = buffer.readString(Charset.defaultCharset())
                }
                Log.d("HTTP", "**********************************发送请求: method：${request.method}#${request.url}#${bodyStr}")
                var response: Response?
                response = try {
                    chain.proceed(request)
                } catch (e: Exception) {
                    null
                }
                //这里不能直接使用response.body().string()的方式输出日志
                //因为response.body().string()之后, response中的流会被关闭，程序会报错，
                //所以用peekBody读取一份副本
                val responseBody = response?.peekBody(1024 * 1024.toLong())
                // peekBody copies at most 1048576 bytes (1024 * 1024), so the real body stream
                // stays readable by whoever receives the response.
                Log.e("HTTP", responseBody?.string())
                return response!!
            }
        }



        /**
         * Returns the data string from dealResponse, or null with a network-error toast when
         * executing or handling the call throws.
         */
        suspend fun getExec(context:Context, url: String, token:String): String? {
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .build()
            return try {
                // execute() runs the call synchronously on the thread the coroutine is currently
                // using.
                dealResponse(context, mOkHttpClient.newCall(request).execute())
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (context is Activity) ToastUtil.showTextToas(context, "网络异常，请稍后再试")
                }
                null
            }
        }

        /**
         * A blank body gives null with no toast, unparsable JSON gives null with a format toast,
         * code 10000 gives the data field, and any other code toasts the server's message.
         */
        suspend fun dealResponse(context:Context, response: Response?): String? {
            if (response != null && response.body != null) {
                // string() consumes the body, so it can be read only once.
                val dataStr = response.body!!.string()
                if (dataStr.isBlank()) return null
                var json = JSONObject()
                try {
                    json = JSONObject.parseObject(dataStr)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        if (context is Activity) ToastUtil.showTextToas(context, "返回的数据格式不正确，请稍后再试")
                    }
                    return null
                }
                // Example: {"code":10000,"data":"ok"} returns "ok", while {"code":10000} returns
                // an empty string, letting callers tell success without data apart from failure.
                if (json.getIntValue("code") == 10000) {
                    // A finishing Activity yields null even on success.
                    if (context is Activity && context.isFinishing) return null
                    return json.getString("data") ?: ""
                } else {
                    withContext(Dispatchers.Main) {
                        // Example: {"code":401,"message":"expired"} toasts "expired" and returns
                        // null; without a message the fallback text is shown.
                        if (context is Activity) ToastUtil.showTextToas(context, json.getString("message") ?: "服务异常")
                    }
                    return null
                }
            }
            // Reached only when the response or its body is null.
            withContext(Dispatchers.Main) {
                if (context is Activity) ToastUtil.showTextToas(context, "访问次数过于频繁，请稍后")
            }
            return null
        }


         /**
          * Same flow as getExec, with the given body sent as a POST; its content type is whatever
          * the caller set on it.
          */
         suspend fun postExec(context:Context, url: String, body : RequestBody, token:String): String?{
            val request = Request.Builder()
                .url(url).addHeader("Authorization", "Bearer $token")
                .post(body)
                .build()
            return try {
                dealResponse(context, mOkHttpClient.newCall(request).execute())
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (context is Activity) ToastUtil.showTextToas(context, "网络异常，请稍后再试")
                }
                null
            }
        }
