/*
 * Turns the server reply to a subscription status check into updated purchase fields. A network
 * error or non-200 code reports failure with isAvailable unchanged. A 200 reply has its data
 * object read for state, expiry and latest order id; these are written to purchaseInfo, copied to
 * the stored entry in IAPManager.purchaseInfoMapSubs and reported as success. The isAvailable
 * holder is shared with the caller that created this callback.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import java.io.IOException
import java.time.Instant
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class IAPManagerCheckSubsStatusCallback(
    private val purchaseInfo: IapPurchaseInfo,
    private val isAvailable: Ref.ObjectRef<Boolean?>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (IAPManager.DEBUG) Log.d("ws", "IAP.checkSubsStatus verify onFailure: $e")
        IAPManager.onCheckSubsStatusResponse(purchaseInfo, false, isAvailable.element)
    }

    override fun onResponse(call: Call, response: Response) {
        if (IAPManager.DEBUG) Log.d("ws", "IAP.checkSubsStatus  verify onResponse: $response")
        val httpCode = response.code
        if (httpCode != 200) {
            response.close()
            IAPManager.onCheckSubsStatusResponse(purchaseInfo, false, isAvailable.element)
            return
        }

        val json = response.body!!.string()
        val jsonObj = JSONObject(json)
        val errCode = jsonObj.optInt("err_code", 0)
        val errMsg = jsonObj.optString("err_msg", "")
        val dataObject = jsonObj.optJSONObject("data")

        if (IAPManager.DEBUG) Log.d("ws", "IAP.checkSubsStatus data=[$dataObject]")
        var expiredTime: Long = 0
        var isExpired = false
        var latestOrderId = ""
        try {
            latestOrderId = dataObject?.optString("latestOrderId") ?: ""

            val subscriptionState = dataObject?.optString("subscriptionState")
            // Only the exact EXPIRED state sets isExpired. The four states listed below count as
            // available, and any other state, or a missing data object (subscriptionState null),
            // leaves isAvailable false.
            isExpired = subscriptionState == "SUBSCRIPTION_STATE_EXPIRED"
            isAvailable.element =
                subscriptionState in listOf(
                    "SUBSCRIPTION_STATE_ACTIVE",
                    "SUBSCRIPTION_STATE_IN_GRACE_PERIOD",
                    "SUBSCRIPTION_STATE_PAUSED",
                    "SUBSCRIPTION_STATE_CANCELED"
                )

            val lineItems = dataObject?.optJSONArray("lineItems")
            // A missing lineItems array gives null here and skips the loop. Only the first item
            // with a non-empty expiryTime is used, so expiredTime stays 0 if no item has one or if
            // Instant.parse throws into the catch.
            if (lineItems?.length() != null) {
                for (i in 0 until lineItems.length()) {
                    val item = lineItems.getJSONObject(i)
                    val str = item.optString("expiryTime")
                    if (str.isNotEmpty()) {
                        // ISO-8601 timestamp to epoch seconds
                        expiredTime = Instant.parse(str).epochSecond.toLong()
                        break
                    }
                }
            }
            if (IAPManager.DEBUG) Log.d(
                "ws",
                "IAP.checkSubsStatus subscriptionState=[$subscriptionState] isAvailable=[${isAvailable.element}] expiredTime=[${expiredTime}] isExpired=[$isExpired]"
            )
        } catch (e: Exception) {
        }
        purchaseInfo.expiredTime = expiredTime
        // Example: SUBSCRIPTION_STATE_CANCELED gives isAvailable true and isExpired false, so the
        // purchase stays unexpired; a null state gives isAvailable false and marks it expired.
        purchaseInfo.isExpired = isExpired || isAvailable.element == false
        if (latestOrderId.isNotEmpty()) {
            purchaseInfo.orderId = latestOrderId
        }

        // Only a product already stored in purchaseInfoMapSubs is updated, and its save is posted
        // through mainHandler instead of running on this callback's thread.
        val orderInfo = IAPManager.purchaseInfoMapSubs[purchaseInfo.productId]
        if (orderInfo != null) {
            orderInfo.orderId = purchaseInfo.orderId
            orderInfo.expiredTime = purchaseInfo.expiredTime
            orderInfo.isExpired = purchaseInfo.isExpired
            IAPManager.mainHandler.post {
                IAPManager.savePurchaseInfoSubs()
            }
        }
        IAPManager.onCheckSubsStatusResponse(purchaseInfo, true, isAvailable.element)
        response.close()
    }
}
