/*
 * Registers this app install with a backend and keeps the registration current across app version
 * changes, retrying until it succeeds. activate() chooses a path from stored settings: it calls
 * doActivate when no token is saved, doUpgrade when the installed version code is higher than the
 * one last recorded, and otherwise does nothing. Both requests report through onActivateSuccess or
 * onActivateFailed. Success stores the token, user id and version, then hands the token to
 * HttpClient. Failure queues a delayed call back into activate() on a private worker thread. The
 * isActivating flag stops overlapping runs, and initUMP separately runs the consent flow once per
 * process.
 */
package com.bribetec.wssdk.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object Activator {

    /**
     * Delays are in milliseconds: the short one is used for the first few retries and the long one
     * after that.
     */
    private const val RETRY_DELAY_SHORT = 5 * 1000
    private const val RETRY_DELAY_LONG  = 20 * 1000
    private const val RETRY_MAX_COUNT   = 5

    /**
     * Created and started on first use. Every retry is queued on this one thread, so a sleeping
     * retry holds up the retries behind it.
     */
    private val workerHandler: Handler by lazy {
        val thread = HandlerThread("activator")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * Shared by all retries and reset only by onActivateSuccess, so it counts consecutive failures
     * since the last success.
     */
    private var retryCount = 0
    /**
     * Set when a run starts and cleared on success, on failure, or when no request is needed. A
     * call that arrives while it is true is dropped.
     */
    private var isActivating = false
    private var hasInitUMP = false

    fun activate(context: Context) {
        // Returns early unless the context's package name matches its application context's
        // package name.
        if (context.packageName != context.applicationContext.packageName) {
            Log.i("ws", "ws.init() not main process")
            return
        }

        if (isActivating) {
            return
        }
        isActivating = true

        Log.i("ws", "Activator.activate() appVersion=[${getAppVersionCode(context)}]")

        val token = Settings.getString(Settings.ID.ACTIVATION_TOKEN.toString(), "")
        if (!token.isNullOrBlank()) {
            HttpClient.setToken(token)
        }

        val userId = Settings.getString(Settings.ID.USER_ID.toString(), "")
        val oldVersionCode = Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0)

        Log.i("ws", "Activator.activate() token=[${if (token.isNullOrEmpty()) "" else "***"}] userId=[$userId] appVersion=[${getAppVersionCode(context)}] oldVersionCode=[$oldVersionCode]")

        // No token means a fresh registration. A saved token plus a higher version code means an
        // upgrade call. Otherwise there is nothing to send, so the guard flag is released at once.
        if (token.isNullOrEmpty()) {
            doActivate(context)
        } else {
            if (needUpgrade(context)) {
                doUpgrade(context)
            } else {
                isActivating = false;
            }
        }
    }

    /**
     * The consent flow runs at most once per process. The flag is set only after a current
     * activity is found, so a call made while no activity exists can be repeated later.
     */
    fun initUMP() {
        if (hasInitUMP == true) {
            Log.i(ws.TAG, "UMP.consent hasInitUMP")
            return
        }

        var context: Activity = AppManager.getCurrentActivity() ?: return

        hasInitUMP = true

        val params = ConsentRequestParameters.Builder().build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(context)
        Log.i(ws.TAG, "UMP.consent requestConsentInfoUpdate")
        // Consent info is refreshed first, and the form is loaded and shown only if required. When
        // that step ends without an error, consent is passed to AppLovin as granted. A failed info
        // request is only logged, and the flag stays set.
        consentInformation.requestConsentInfoUpdate(context, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) { loadAndShowError: FormError? ->
                loadAndShowError?.let {
                    Log.w(ws.TAG, "UMP.loadAndShowError errorcode=[${it.errorCode}]  message=[${it.message}]")
                } ?: run {
                    Log.i(ws.TAG, "UMP.consent received")
                    AppLovinPrivacySettings.setHasUserConsent(true, context)
                }
            }
        }, { requestConsentError ->
            Log.i(ws.TAG, "UMP.requestConsentError errorcode=[${requestConsentError.errorCode}]  message=[${requestConsentError.message}]")
        })
    }

    /**
     * With nothing stored, the old code defaults to 0, so any positive installed code such as 12
     * gives true. If reading the installed code fails, it becomes 0, which gives false.
     */
    fun needUpgrade(context: Context): Boolean {
        val oldVersionCode = Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0)
        val newVersionCode = getAppVersionCode(context)

        val needUpgrade = newVersionCode > oldVersionCode
        Log.d("ws", "needUpgrade=[$needUpgrade] oldVersionCode=[$oldVersionCode] newVersionCode=[$newVersionCode]")
        return needUpgrade
    }

    fun doActivate(context: Context) {
        val jsonObject: JSONObject = ActivateParamBuilder.build(context)
        Log.d("ws", "doActivate jsonObject: $jsonObject")

        // The android_id is saved before the request, so it is kept even if activation fails.
        try {
            val androidId = jsonObject.optString("android_id")
            Settings.edit().putString(Settings.ID.ANDROID_ID.toString(), androidId).apply()
        } catch (e: Exception) {
        }

        HttpClient.send("/app/activate", jsonObject, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("ws", "activate onFailure: $e")
                onActivateFailed(context)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d("ws", "activate onResponse: $response")
                // A non-200 response is tracked with error code 0, closed, and retried. It never
                // reaches the body parsing below.
                if (response.code != 200) {
                    ThinkingDataManager.trackInternalEvent("ws_app_activate", getActivateResponseData(true, response.code, 0))
                    response.close()
                    onActivateFailed(context)
                    return
                }

                val body = response.body
                val bodyString = body!!.string()
                // A body that is not valid JSON is treated as a failure and schedules a retry.
                val responseJsonObject = try { JSONObject(bodyString) } catch (e: JSONException) { onActivateFailed(context); return }
                Log.d("ws", "activate onResponse: $responseJsonObject")

                val errCode = responseJsonObject.optInt("err_code", 0)
                val errMsg = responseJsonObject.optString("err_msg", "")

                // This event reads the last version from Settings, and it is sent before
                // onActivateSuccess overwrites that value. So it reports the version saved before
                // this response.
                ThinkingDataManager.trackInternalEvent("ws_app_activate", getActivateResponseData(true, response.code, errCode))

                // Success requires err_code 2000 and a "data" object. Any other code, or a missing
                // "data", takes the failure branch.
                val data = if (errCode == 2000) responseJsonObject.optJSONObject("data") else null
                if (data != null) {
                    val userId = data.optString("user_id", "")
                    val token = data.optString("token", "")
                    val expDate = data.optLong("exp_date", 0L)
                    val activationInfo = data.optJSONObject("activation_info")

                    if (activationInfo != null) {
                        val firstActivateTimestamp = Settings.getLong(Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString(), 0L)
                        Log.d("ws", "activate firstActivateTimestamp=$firstActivateTimestamp")
                        // The first activation time is written only while the stored value is 0,
                        // so later activations never replace it. If the server sends no
                        // "activate_timestamp", the current time in seconds is used instead.
                        if (firstActivateTimestamp == 0L) {
                            val activateTimestamp = activationInfo.optLong("activate_timestamp", (System.currentTimeMillis()) / 1000L)
                            Settings.putLong(Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString(), activateTimestamp)
                        }
                    }

                    onActivateSuccess(context, token, userId)

                    FirebaseManager.setUserId(userId)

                    Log.i("ws", "activate success: user_id=[$userId] token=[***] exp_date=[$expDate]")
                } else {
                    Log.i("ws", "activate error: err_code=[$errCode] err_msg=[$errMsg]")
                    onActivateFailed(context)
                }

                isActivating = false;
            }
        })
    }

    fun doUpgrade(context: Context) {
        val jsonObject: JSONObject = ActivateParamBuilder.build(context)
        Log.d("ws", "doUpgrade jsonObject: $jsonObject")

        HttpClient.send("/app/upgrade", jsonObject, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("ws", "upgrade onFailure: $e")
                onActivateFailed(context)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d("ws", "upgrade onResponse: $response")
                if (response.code != 200) {
                    ThinkingDataManager.trackInternalEvent("ws_app_activate", getActivateResponseData(false, response.code, 0))
                    response.close()
                    onActivateFailed(context)
                    return
                }

                val body = response.body
                val bodyString = body!!.string()
                val responseJsonObject = try { JSONObject(bodyString) } catch (e: JSONException) { onActivateFailed(context); return }
                Log.d("ws", "upgrade onResponse: $responseJsonObject")

                val errCode = responseJsonObject.optInt("err_code", 0)
                val errMsg = responseJsonObject.optString("err_msg", "")

                ThinkingDataManager.trackInternalEvent("ws_app_activate", getActivateResponseData(false, response.code, errCode))

                val data = if (errCode == 2000) responseJsonObject.optJSONObject("data") else null
                if (data != null) {
                    val userId = data.optString("user_id", "")
                    val token = data.optString("token", "")
                    val expDate = data.optLong("exp_date", 0L)
                    onActivateSuccess(context, token, userId)
                    Log.i("ws", "upgrade success: user_id=[$userId] token=[***] exp_date=[$expDate]")
                } else {
                    Log.i("ws", "upgrade error: err_code=[$errCode] err_msg=[$errMsg]")
                    // 1001: the stored token is no longer valid, force a fresh activation
                    if (errCode == 1001) {
                        // Because onActivateFailed next calls activate(), the empty token sends
                        // that retry to doActivate rather than doUpgrade.
                        Settings.edit().putString(Settings.ID.ACTIVATION_TOKEN.toString(), "").apply()
                    }
                    onActivateFailed(context)
                }

                isActivating = false;
            }
        })
    }

    /**
     * A token from the server is saved with the current version code and name. This makes
     * needUpgrade false until the app's version code rises again. An empty token only resets the
     * flags and saves nothing.
     */
    internal fun onActivateSuccess(context: Context, token: String, userId: String) {
        isActivating = false
        retryCount = 0

        if (token.isNotEmpty()) {
            Settings.edit().apply{
                putString(Settings.ID.ACTIVATION_TOKEN.toString(), token)
                putString(Settings.ID.USER_ID.toString(), userId)

                putInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), getAppVersionCode(context))
                putString(Settings.ID.ACTIVATION_LAST_VERSION_NAME.toString(), getAppVersionName(context))
            }.apply()

            HttpClient.setToken(token)
        }
    }

    internal fun onActivateFailed(context: Context) {
        isActivating = false

        // The delay happens inside the posted task rather than through postDelayed, so
        // Thread.sleep blocks the worker thread for the whole wait.
        workerHandler.post {
            try {
                // The counter is incremented before the comparison. Failures 1 to 4 wait 5000 ms,
                // and the fifth failure and every one after wait 20000 ms, until a success resets
                // the count.
                val delay = if (++retryCount < RETRY_MAX_COUNT) RETRY_DELAY_SHORT else RETRY_DELAY_LONG
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // If activate() is already running when the wait ends, this call returns without
            // scheduling anything.
            activate(context)
        }
    }

    private fun isGooglePlayServiceAvailable(context: Context): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        // Returns true only when the availability check returns ConnectionResult.SUCCESS.
        return availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * isNew selects "new" for activation or "upgrade". If a put throws, the error is logged and
     * the fields added so far are still returned.
     */
    internal fun getActivateResponseData(isNew: Boolean, httpCode: Int, errorCode: Int): JSONObject {
        val data = JSONObject()
        try {
            data.put("activate_type", if (isNew) "new" else "upgrade")
            data.put("last_version_name", Settings.getString(Settings.ID.ACTIVATION_LAST_VERSION_NAME.toString(), ""))
            data.put("last_version_code", Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0))
            data.put("http_code", httpCode)
            data.put("error_code", errorCode)
        } catch (e: Exception) {
            Log.e(ws.TAG, "Activator.getData e=[$e]")
        }
        return data
    }

    /**
     * Any lookup failure yields 0, which needUpgrade treats as no newer version.
     */
    private fun getAppVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Returns an empty string when the lookup fails or the package has no version name.
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
