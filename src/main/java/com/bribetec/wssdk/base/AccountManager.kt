/*
 * Keeps a server-side account binding in step with the device's advertising and analytics IDs held
 * in Settings. init registers for changes to the four listed IDs and schedules a check, and each
 * change reschedules it. When the check runs, it compares every current ID with the value last
 * recorded as bound. It posts all five IDs, including the Android ID, only when one of them
 * differs. A 200 reply stores the sent values as the new bound baseline.
 */
package com.bribetec.wssdk.base

import android.os.Handler
import android.util.Log
import com.bribetec.wssdk.ws
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

object AccountManager: Settings.SPChangedListener {
    /**
     * Debounce delay in milliseconds: each startBindAccount call restarts this wait, so several ID
     * updates arriving close together end in one bind request.
     */
    private const val BIND_DELAY = 5000L // 多久之后绑定

    /** 注意: 如果有新的账号类型, 要更新这个列表  */
    private val ACCOUNT_TO_SYNC_LIST = listOf(
        Settings.ID.GOOGLE_AD_ID,
        Settings.ID.FIREBASE_APP_INSTANCE_ID,
        Settings.ID.ADJUST_ID,
        Settings.ID.THINKING_DATA_ID
    )

    fun init() {
        Settings.addSPChangeListener(this, ACCOUNT_TO_SYNC_LIST)
        startBindAccount()
    }

    override fun onSPChanged(key: Settings.ID) {
        if (key in ACCOUNT_TO_SYNC_LIST) {
            // key对应的id发生了变化
            Log.i(ws.TAG, "Account.OnSharedPreferenceChangeListener: gaid=[${Settings.getString(Settings.ID.GOOGLE_AD_ID.toString())}] android_id=[${Settings.getString(Settings.ID.ANDROID_ID.toString())}] firebase=[${Settings.getString(Settings.ID.FIREBASE_APP_INSTANCE_ID.toString())}] adjust=[${Settings.getString(Settings.ID.ADJUST_ID.toString())}]]td_id=[${Settings.getString(Settings.ID.THINKING_DATA_ID.toString())}] ")
            startBindAccount()
        } else {
            Log.w(ws.TAG, "******  AccountManager.onSPChanged: key=[$key]]")
        }
    }

    /**
     * Handler() binds to the looper of the thread that first initializes this object, so that
     * thread needs a Looper or initialization fails; the runnable runs on that thread.
     */
    private val handler = Handler()
    private val runnable = Runnable {
        if (shouldSendBind())
            SendBindAccount()
        else
            Log.i(ws.TAG, "-- AccountManager.bindAccount() binded")
    }


    fun startBindAccount() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, BIND_DELAY)
    }

    /**
     * True when any listed ID is non-blank and differs from its bound value; e.g. gaid "abc"
     * already bound as "abc" but adjust "x" with nothing bound gives true, while all-blank IDs
     * give false.
     */
    private fun shouldSendBind():Boolean {
        var needBind = false
        ACCOUNT_TO_SYNC_LIST.forEach {
           val id = Settings.getString(it.toString())
            val binded = Settings.getString("ACCOUNT_BIND_$it")
            if (!id.isNullOrBlank() && id != binded)
                needBind = true
        }
        return needBind
    }

    /**
     * IDs are read once into locals, so the values recorded as bound on success are exactly those
     * that were sent, even if Settings changes during the request.
     */
    private fun SendBindAccount() {
        val gaid = Settings.getString(Settings.ID.GOOGLE_AD_ID.toString())
        val android_id = Settings.getString(Settings.ID.ANDROID_ID.toString())
        val firebase_id = Settings.getString(Settings.ID.FIREBASE_APP_INSTANCE_ID.toString())
        val adjust_id = Settings.getString(Settings.ID.ADJUST_ID.toString())
        val td_id = Settings.getString(Settings.ID.THINKING_DATA_ID.toString())
        val obj = JSONObject().also {
            it.put("ad_id", gaid)
            it.put("vendor_id", android_id)
            it.put("firebase_id", firebase_id)
            it.put("adjust_id", adjust_id)
            it.put("te_user_id", td_id)
        }

        Log.i(ws.TAG, "-- AccountManager.bindAccount() obj=[$obj]")
        HttpClient.send("/app/account/bind", obj, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(ws.TAG, "bind account onFailure: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                Log.i(ws.TAG, "bind account. onResponse: $response")
                response.close()
                // The status code stays readable after close because only the body is released;
                // any non-200 reply or failure leaves the baseline unchanged, and nothing
                // reschedules a retry until the next ID change or startBindAccount call.
                if (response.code != 200)
                    return
                Settings.edit().also {
                    it.putString(Settings.ID.ACCOUNT_BIND_GOOGLE_AD_ID.toString(), gaid)
                    it.putString(Settings.ID.ACCOUNT_BIND_ANDROID_ID.toString(), android_id)
                    it.putString(Settings.ID.ACCOUNT_BIND_FIREBASE_APP_INSTANCE_ID.toString(), firebase_id)
                    it.putString(Settings.ID.ACCOUNT_BIND_ADJUST_ID.toString(), adjust_id)
                    it.putString(Settings.ID.ACCOUNT_BIND_THINKING_DATA_ID.toString(), td_id)
                }.apply()
            }
        })
    }

}
