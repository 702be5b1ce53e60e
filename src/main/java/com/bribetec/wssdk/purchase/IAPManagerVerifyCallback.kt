/*
 * Interprets the server's purchase verification reply and hands the outcome to
 * IAPManager.onVerifyResponse after a network failure, a non-200 code or a parsed reply. The three
 * Ref holders belong to the caller and carry in the default result, retry flag and error code.
 * Network failures and non-200 codes pass these through unchanged, while a 200 reply may overwrite
 * them. Along the way it adds diagnostic keys such as http_code, err_code and fail_main_reason to
 * the caller's dataObject before reporting it.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.bribetec.wssdk.ws
import java.io.IOException
import java.time.Instant
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class IAPManagerVerifyCallback(
    private val dataObject: JSONObject,
    private val purchaseInfo: InternalPurchaseInfo,
    private val verifyResult: Ref.BooleanRef,
    private val shouldRetry: Ref.BooleanRef,
    private val verifyErrorCode: Ref.IntRef,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.d(ws.TAG, "iap verify onFailure: $e")

        dataObject.put("fail_main_reason", "request_failure")
        // A null exception message is stored as an empty string, so the key is still present.
        dataObject.put("exp_msg", e.message ?: "")

        IAPManager.onVerifyResponse(
            purchaseInfo,
            verifyResult.element,
            shouldRetry.element,
            verifyErrorCode.element,
            dataObject
        )
    }

    override fun onResponse(call: Call, response: Response) {
        Log.d(ws.TAG, "iap verify onResponse: $response")

        val httpCode = response.code
        dataObject.put("http_code", httpCode)
        if (httpCode != 200) {
            dataObject.put("fail_main_reason", "http_code_not_200")

            response.close()
            IAPManager.onVerifyResponse(
                purchaseInfo,
                verifyResult.element,
                shouldRetry.element,
                verifyErrorCode.element,
                dataObject
            )
            return
        }

        val json = response.body!!.string()
        val jsonObj = JSONObject(json)
        Log.d(ws.TAG, "iap verify onResponse: $jsonObj")
        val errCode = jsonObj.optInt("err_code", 0)
        val errMsg = jsonObj.optString("err_msg", "")
        val responseData = jsonObj.optJSONObject("data")
        // purchaseType 0 means sandbox
        val purchaseType = responseData?.optInt("purchaseType", -1)
        // A missing purchaseType defaults to -1 and a missing data object gives null, so both
        // leave isSandbox false.
        val isSandbox = (purchaseType == 0)


        // Only subscriptions get expiry fields. The parsing matches the status check: it takes the
        // first non-empty expiryTime and keeps 0 if none exists or it fails to parse.
        if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
            var isSubsExpired = false
            var isSubsAvailable = false
            var expiredTime: Long = 0
            try {
                val subscriptionState = responseData?.optString("subscriptionState")
                isSubsExpired = subscriptionState == "SUBSCRIPTION_STATE_EXPIRED"
                isSubsAvailable =
                    subscriptionState in listOf(
                        "SUBSCRIPTION_STATE_ACTIVE",
                        "SUBSCRIPTION_STATE_IN_GRACE_PERIOD",
                        "SUBSCRIPTION_STATE_PAUSED",
                        "SUBSCRIPTION_STATE_CANCELED"
                    )
                val lineItems = responseData?.optJSONArray("lineItems")
                if (lineItems?.length() != null) {
                    for (i in 0 until lineItems.length()) {
                        val item = lineItems.getJSONObject(i)
                        val str = item.optString("expiryTime")
                        if (str.isNotEmpty()) {
                            // ISO-8601 timestamp to epoch seconds
                            expiredTime = Instant.parse(str).epochSecond
                            break
                        }
                    }
                }
            } catch (e: Exception) {
            }
            purchaseInfo.expiredTime = expiredTime
            // Example: SUBSCRIPTION_STATE_PAUSED is available and not EXPIRED, so isExpired is
            // false; an unlisted or missing state makes it true.
            purchaseInfo.isExpired = (isSubsExpired || !isSubsAvailable)
            Log.d(
                ws.TAG,
                "iap verify onResponse subs: isSubsExpired=[$isSubsExpired] isSubsAvailable=[$isSubsAvailable] expiredTime=[$expiredTime]"
            )
        }

        dataObject.put("err_code", errCode)
        dataObject.put("err_msg", errMsg)
        dataObject.put("is_sandbox", isSandbox)
        // The reply's err_code replaces the caller's error code even when it is 0 because the key
        // was absent.
        verifyErrorCode.element = errCode

        // 2000 sets success and stops retries. 74003 stops retries but leaves verifyResult as
        // passed in. Any other code keeps both caller values, so a retry flag set by the caller
        // stays set.
        when (errCode) {
            2000 -> {
                verifyResult.element = true
                shouldRetry.element = false
            }

            74003 -> {
                shouldRetry.element = false
                dataObject.put("fail_main_reason", "err_code_not_2000")
            }

            else -> {
                dataObject.put("fail_main_reason", "err_code_not_2000")
            }
        }
        IAPManager.onVerifyResponse(
            purchaseInfo,
            verifyResult.element,
            shouldRetry.element,
            verifyErrorCode.element,
            dataObject
        )
        response.close()
    }
}
