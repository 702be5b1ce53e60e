/*
 * Holds the state of one Google Play purchase as it moves through the SDK's purchase flow. It is
 * built either from a billing Purchase plus optional ProductDetails through the constructor, or
 * restored from JSON made by toJSONString through build. setPayload turns the developer payload
 * into a JSON object that carries a vid. buildVerifyData assembles the server verification
 * request, buildTDData and buildFinishTDData produce analytics event data, and
 * buildExternalPurchaseInfo copies the fields into the public IapPurchaseInfo. Retry counters and
 * the verifying flag survive serialization, but build clears the per-session ones.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws.TAG
import org.json.JSONObject

class InternalPurchaseInfo {
    var sessionId = ""
    var productId = ""
    var vid = ""
    var productType = "inapp"
    var orderId = ""
    var quantity = 0
    var purchaseToken = ""
    var developerPayload = ""
    var expiredTime = 0L
    var isExpired = false
    /**
     * Starts as an OK BillingResult and is passed with purchaseState to updatePurchaseState in
     * buildExternalPurchaseInfo.
     */
    var responseCode = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    var purchaseTime = 0L
    var purchaseState = 0
    var isAcknowledged = false
    var obfuscatedAccountId = ""
    var obfuscatedProfileId = ""
    var isAutoRenewing = false
    var productIdList = ""
    var isRestore = false

    // 重试 ========
    var curRetryCount = 0
    /**
     * Never reset by build, unlike curRetryCount, so it keeps counting across restores and is
     * reported as retry_count in buildTDData.
     */
    var totalRetryCount = 0
    /**
     * Blocks shouldVerify while a verification is running; build clears it so a restored purchase
     * can be verified again.
     */
    var isVerifying = false

    // ======== TD逻辑 ========
    var currency: String = ""
    var price: Double = 0.0
    /**
     * Set once in the constructor as price times quantity, for example 4.99 times 2 gives 9.98.
     */
    var revenue: Double = 0.0
    // ======== TD逻辑 ========

    fun setPayload(payload: String) {
        // A blank payload clears developerPayload and returns early, leaving vid as it was.
        if (payload.isNullOrBlank()) {
            developerPayload = ""
            return
        }
        Log.d(TAG, "IAP.setPayload=[${payload}]")
        developerPayload = payload
        try {
            // A JSON payload is kept unchanged, and optString yields an empty vid when the key is
            // missing.
            val jsonObject = JSONObject(payload)
            vid = jsonObject.optString("vid")
        } catch (e: Exception) {
            // A payload that is not JSON, such as abc, becomes the vid itself, and
            // developerPayload is rewritten as {"vid":"abc"}.
            Log.w(TAG, "IAP.setDeveloperPayload e=[${e}] developerPayload=[${payload}]")
            vid = payload
            val jsonObject = JSONObject()
            jsonObject.put("vid", vid)
            developerPayload = jsonObject.toString()
        }

        // The vid falls back to productId when it is still empty, for example for JSON without a
        // vid key.
        if (vid.isNullOrBlank()) {
            vid = productId
        }
    }

    /**
     * errorCode is always 0 here, and the exposed state is derived by updatePurchaseState from
     * responseCode and the raw purchaseState.
     */
    fun buildExternalPurchaseInfo(): IapPurchaseInfo {
        val externalPurchaseInfo = IapPurchaseInfo()
        externalPurchaseInfo.productId = productId
        externalPurchaseInfo.vid = vid
        externalPurchaseInfo.productType = productType
        externalPurchaseInfo.quantity = quantity
        externalPurchaseInfo.orderId = orderId
        externalPurchaseInfo.purchaseTime = purchaseTime
        externalPurchaseInfo.errorCode = 0
        externalPurchaseInfo.isRestore = isRestore
        externalPurchaseInfo.isAcknowledged = isAcknowledged
        externalPurchaseInfo.isAutoRenewed = isAutoRenewing
        externalPurchaseInfo.expiredTime = expiredTime
        externalPurchaseInfo.isExpired = isExpired
        externalPurchaseInfo.developerPayload = developerPayload
        externalPurchaseInfo.updatePurchaseState(responseCode, purchaseState)
        return externalPurchaseInfo
    }

    /**
     * Gson writes every field, including retry counters and verifying state, and build reads the
     * same form back.
     */
    fun toJSONString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    fun shouldVerify(): Boolean {
        // Only PURCHASED purchases qualify, so pending ones are skipped until their state changes.
        return !isVerifying && purchaseState == Purchase.PurchaseState.PURCHASED
    }

    /**
     * curRetryCount counts tries in this session only, while totalRetryCount keeps the lifetime
     * count.
     */
    fun increaseRetryCount() {
        totalRetryCount++
        curRetryCount++
    }

    /**
     * An exception stops filling the object and is only logged, so callers may get a partial
     * object.
     */
    fun buildVerifyData(): JSONObject {
        val verifyData = JSONObject()
        try {
            // isSubs is true only when productType equals SUBS, and any other value counts as a
            // one-time product.
            verifyData.put("isSubs", productType == BillingClient.ProductType.SUBS)
            verifyData.put("orderId", orderId)
            verifyData.put("purchaseToken", purchaseToken)
            verifyData.put("productId", productId)
            verifyData.put("vid", vid)
            verifyData.put("currency", currency)
            verifyData.put("price", price)
            verifyData.put("quantity", quantity)

            verifyData.put("ad_id", Settings.getString(Settings.ID.GOOGLE_AD_ID.toString()))
            verifyData.put("developer_payload", developerPayload)

            // 事件预设属性
            val superJsonObject = ThinkingDataManager.getSuperProperties()
            // Preset properties are copied into the super property object, replacing any super
            // property with the same key.
            ThinkingDataManager.getPresetProperties().apply {
                for (key in keys()) {
                    superJsonObject.put(key, get(key))
                }
            }
            // 账号ID
            superJsonObject.put("#distinct_id", ThinkingDataManager.getDistinctId())
            superJsonObject.put("#account_id", Settings.getString(Settings.ID.USER_LOGIN_ID.toString()))
            verifyData.put("superProperties", superJsonObject)
        } catch (e: Exception) {
            Log.w(TAG, "IAP.buildVerifyData e=[${e}]")
        }
        return verifyData
    }

    /**
     * state is the raw billing purchase state number, not the state mapped for IapPurchaseInfo.
     */
    fun buildTDData(): JSONObject {
        val logData = JSONObject()
        try {
            logData.put("state", purchaseState)
            logData.put("transaction_id", orderId)
            logData.put("product_id", productId)
            logData.put("vid", vid)
            logData.put("session_uuid", sessionId)
            logData.put("quantity", quantity)
            logData.put("purchase_token", purchaseToken)
            logData.put("purchase_time", purchaseTime)
            logData.put("developer_payload", developerPayload)
            logData.put("is_acknowledged", isAcknowledged)
            logData.put("is_auto_renewing", isAutoRenewing)
            logData.put("is_restore", isRestore)
            logData.put("product_id_list", productIdList)
            logData.put("obfuscated_account_id", obfuscatedAccountId)
            logData.put("obfuscated_profile_id", obfuscatedProfileId)

            logData.put("product_type", productType)
            logData.put("currency", currency)
            logData.put("price", price)
            logData.put("revenue", revenue)
            logData.put("retry_count", totalRetryCount)
        } catch (e: Exception) {
            Log.w(TAG, "IAP.buildTDData e=[${e}]")
        }
        return logData
    }

    /**
     * Adds the billing response code and the caller's action label to the common analytics fields.
     */
    fun buildFinishTDData(billingResult: BillingResult, action: String): JSONObject {
        val logData = buildTDData()
        try {
            logData.put("error_code", billingResult.responseCode)
            logData.put("action", action)
        } catch (e: Exception) {
            Log.w(TAG, "IAP.buildFinishTDData e=[${e}]")
        }
        return logData
    }

    /**
     * A price in micros is divided by one million, so 4990000 micros gives 4.99.
     */
    private fun getPrice(productDetails: ProductDetails?): Double {
        if (null == productDetails) {
            return 0.0
        }
        var price = 0.0
        try {
            val isInApp = (productDetails.productType == BillingClient.ProductType.INAPP)
            if (isInApp) {
                val listOfferDetails = productDetails.oneTimePurchaseOfferDetails
                if (listOfferDetails != null) {
                    // 80000元的数值为：80000*10^6 micro-units
                    // 1元为 1*10^6 micro-units
                    price = listOfferDetails.priceAmountMicros / 1000000.0
                }
            } else {
                val subscriptionOfferDetails = productDetails.subscriptionOfferDetails
                // Subscriptions use only the first offer and its first pricing phase, and an empty
                // list makes get(0) throw, which is caught below so the price stays 0.0.
                val subscriptionOffer = subscriptionOfferDetails?.get(0)
                var pricingPhase: ProductDetails.PricingPhase? = null
                subscriptionOffer?.pricingPhases?.pricingPhaseList?.apply {
                    pricingPhase = this@apply[0]
                }
                if (pricingPhase != null) {
                    // 80000元的数值为：80000*10^6 micro-units
                    // 1元为 1*10^6 micro-units
                    price = pricingPhase!!.priceAmountMicros / 1000000.0
                }
                Log.d(TAG, "    price=[${price}]")
            }
        } catch (e: Exception) {
            Log.e(TAG, "IAP.getPrice e=[${e}]")
        }
        return price
    }

    /**
     * Reads the currency code from the same offer and pricing phase that getPrice uses, so price
     * and currency match.
     */
    private fun getCurrency(productDetails: ProductDetails?): String {
        if (null == productDetails) {
            return ""
        }
        var currency = ""
        try {
            val isInApp = (productDetails.productType == BillingClient.ProductType.INAPP)
            if (isInApp) {
                val listOfferDetails = productDetails.oneTimePurchaseOfferDetails
                currency = listOfferDetails?.priceCurrencyCode.toString()
            } else {
                val subscriptionOfferDetails = productDetails.subscriptionOfferDetails
                val subscriptionOffer = subscriptionOfferDetails?.get(0)
                var pricingPhase: ProductDetails.PricingPhase? = null
                subscriptionOffer?.pricingPhases?.pricingPhaseList?.apply {
                    pricingPhase = this@apply[0]
                }
                currency = pricingPhase?.priceCurrencyCode.toString()
                Log.d(TAG, "    priceCurrencyCode=[${currency}]")
            }
        } catch (e: Exception) {
            Log.e(TAG, "IAP.getCurrency e=[${e}]")
        }
        return currency
    }

    /**
     * Fills the fields straight from the billing objects, and vid stays equal to productId unless
     * setPayload is called afterwards.
     */
    constructor(sessionId: String, purchase: Purchase, productDetails: ProductDetails?) {
        this.sessionId = sessionId

        // Only the first product of a purchase is used as productId, while the full list is kept
        // in productIdList.
        productId = if (purchase.products.isNotEmpty()) {
            purchase.products[0]
        } else {
            ""
        }
        vid = productId

        orderId = purchase.orderId
        productType = productDetails?.productType.toString()
        purchaseTime = purchase.purchaseTime
        purchaseToken = purchase.purchaseToken
        developerPayload = purchase.developerPayload

        purchase.accountIdentifiers?.apply {
            this@InternalPurchaseInfo.obfuscatedAccountId = this.obfuscatedAccountId.toString()
            this@InternalPurchaseInfo.obfuscatedProfileId = this.obfuscatedProfileId.toString()
        }
        productIdList = purchase.products.toString()
        purchaseState = purchase.purchaseState
        isAcknowledged = purchase.isAcknowledged
        isAutoRenewing = purchase.isAutoRenewing

        currency = getCurrency(productDetails)
        price = getPrice(productDetails)
        quantity = purchase.quantity
        // Must run after price and quantity are set, since revenue is derived from both.
        revenue = price * quantity
    }

    companion object {
        /**
         * Restores a purchase saved with toJSONString and starts a new retry session while keeping
         * totalRetryCount.
         */
        fun build(jsonInfo: String): InternalPurchaseInfo {
            val gson = Gson()
            val internalPurchaseInfo = gson.fromJson(jsonInfo, InternalPurchaseInfo::class.java)
            // Reset data
            internalPurchaseInfo.isVerifying = false
            internalPurchaseInfo.curRetryCount = 0
            return internalPurchaseInfo
        }
    }
}
