/*
 * Holds the mutable state of one purchase, which its callers fill field by field, and serializes
 * it in two shapes. updatePurchaseState collapses a BillingResult and a Play purchase state into a
 * ws.PurchaseState value. buildJSONObject uses camelCase keys and the mapped product type, while
 * buildTDData uses snake_case keys and the raw product type string.
 */
package com.bribetec.wssdk.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bribetec.wssdk.ws
import org.json.JSONObject

/**
 * 交易信息
 */
class IapPurchaseInfo {

    var productId: String = ""

    var vid: String = ""

    var productType: String = BillingClient.ProductType.INAPP

    /**
     * Holds a ws.PurchaseState value once updatePurchaseState has set it, and both serializers
     * write it under the key state.
     */
    var purchaseState: Int = 0

    // 错误码
    var errorCode: Int = 0

    // 校验状态
    var verifyState: Int = 0

    // 购买数量
    var quantity: Int = 1

    // 交易订单ID
    var orderId: String = ""

    // 购买时间
    var purchaseTime: Long = 0L

    // 是否是历史交易
    var isRestore: Boolean = false

    // 交易是否已确认
    var isAcknowledged: Boolean = false

    // 订阅是否自动续费
    var isAutoRenewed: Boolean = false

    // 订阅到期时间
    var expiredTime: Long = 0

    // 订阅是否已过期
    var isExpired: Boolean = false

    var purchaseToken: String = ""

    // 开发者本地透传参数
    var developerPayload: String = ""

    /**
     * Any response code other than OK yields FAILED whatever purchaseState is; with OK, PURCHASED
     * and PENDING map across and every other state, such as UNSPECIFIED_STATE, becomes PURCHASING.
     */
    fun updatePurchaseState(billingResult: BillingResult, purchaseState: Int) {
        this.purchaseState = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> ws.PurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> ws.PurchaseState.PENDING
            else -> ws.PurchaseState.PURCHASING
        } else ws.PurchaseState.FAILED
    }

    /**
     * vid and purchaseToken are left out; a put that throws is ignored, and the keys added before
     * it are returned.
     */
    fun buildJSONObject(): JSONObject = JSONObject().apply {
        try {
            put("productId", productId)
            put("productType", if (productType == BillingClient.ProductType.INAPP) ws.ProductType.INAPP else ws.ProductType.SUBS)
            put("state", purchaseState)
            put("errorCode", errorCode)
            put("verifyState", verifyState)
            put("quantity", quantity)
            put("orderId", orderId)
            put("purchaseTime", purchaseTime)
            put("isRestore", isRestore)
            put("isAcknowledged", isAcknowledged)
            put("isAutoRenewed", isAutoRenewed)
            put("expiredTime", expiredTime)
            put("isExpired", isExpired)
            put("developerPayload", developerPayload)
        } catch (_: java.lang.Exception) {
        }
    }

    /**
     * Unlike buildJSONObject, this includes vid, keeps productType as the Play string and writes
     * orderId under transaction_id; purchaseToken is still omitted.
     */
    fun buildTDData(): JSONObject = JSONObject().apply {
        try {
            put("product_id", productId)
            put("vid", vid)
            put("product_type", productType)
            put("state", purchaseState)
            put("error_code", errorCode)
            put("verify_state", verifyState)
            put("quantity", quantity)
            put("transaction_id", orderId)
            put("purchase_time", purchaseTime)
            put("is_restore", isRestore)
            put("is_acknowledged", isAcknowledged)
            put("is_auto_renewed", isAutoRenewed)
            put("expired_time", expiredTime)
            put("is_expired", isExpired)
            put("developer_payload", developerPayload)
        } catch (_: java.lang.Exception) {
        }
    }
}
