/*
 * Sends JSON POST requests to the server address from ConfigManager, adding the token set through
 * setToken to every command except activation. send builds the request on the caller's thread and
 * then posts enqueue to a dedicated "http" thread, and OkHttp delivers the outcome to the given
 * Callback. The constants list the server's result codes and command paths.
 */
package com.bribetec.wssdk.base

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object HttpClient {

    const val ERR_CODE_SUCCESS = 2000

    // 请求参数错误
    const val ERR_CODE_INVALID_PARAM = 1000
    // token非法
    const val ERR_CODE_INVALID_TOKEN = 1001
    // token不存在
    const val ERR_CODE_NO_TOKEN = 1002
    // 无效购买验证参数
    const val ERR_CODE_INVALID_ORDER = 74003
    // 服务异常
    const val ERR_CODE_SERVER_EXCEPTION = 77001

    const val CMD_ACTIVATE = "/app/activate"
    // 应用升级
    const val CMD_UPGRADE = "/app/upgrade"
    // 绑定用户账户
    const val CMD_BIND_ACCOUNT = "/app/account/bind"
    // Google订单验证
    const val CMD_VERIFY_TRANSACTION = "/purchase/google/transaction/verify"
    // Google订单查询
    const val CMD_QUERY_TRANSACTION = "/purchase/google/transaction/query"

    /**
     * Looked up on each request rather than cached.
     */
    private val serverAddress:String?
       get() { return ConfigManager.getString(ConfigManager.SERVER_ADDRESS) }

    private var token = ""
    private val client = OkHttpClient()
    /**
     * Created on first use, so the http thread starts with the first send that gets past
     * buildRequest.
     */
    private val workerHandler by lazy {
        val workerThread = HandlerThread("http")
        workerThread.start()
        val looper = workerThread.looper
        Handler(looper)
    }

    fun setToken(token:String?) {
        Log.d("ws", "HttpClient.setToken=[${if (token.isNullOrEmpty()) "" else "***"}]")
        this.token = token ?: ""
    }

    private fun buildRequest (url:String, paramObject:JSONObject) : Request? {
        // Without a token, any command other than activation starts activation and returns null,
        // so send drops that request; its Callback is never called and nothing here resends it.
        if (url != (CMD_ACTIVATE) && token.isBlank()) {
            Activator.activate (AppManager.application!!)
            return null
        }

        val type = "application/json".toMediaType()

        val jsonStr = paramObject.toString()
        val body = jsonStr.toRequestBody(type) ?: FormBody.Builder().build()

        // The command path is appended to the configured address, e.g. the address followed by
        // /app/activate.
        val requestBuilder = Request.Builder().url ( serverAddress + url).method ("POST", body)
        if (url != (CMD_ACTIVATE)) {
            requestBuilder.addHeader("x-auth-token", token)
        }

        Log.d("ws", "HttpClient.request jsonStr=[$jsonStr]")

        return requestBuilder.build()
    }

    fun send (url:String, jsonObject: JSONObject, callback: Callback) {

        val request: Request = buildRequest(url, jsonObject) ?: return

        // Only enqueue runs on the http thread; OkHttp performs the call asynchronously and calls
        // the Callback on its own threads, not on this one.
        workerHandler.post {
            client.newCall(request).enqueue(callback)
        }
    }
}
