/*
 * Wraps a Play Billing ProductDetails and copies its id, type, title, description and first price
 * into plain fields during construction. One-time products take their price from the one-time
 * offer. Other types take it from the first pricing phase of the first subscription offer, which
 * also supplies the billing period and recurrence mode. buildJSONObject then exposes a subset of
 * these fields, with the product type mapped to the ws constants.
 */
package com.bribetec.wssdk.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.bribetec.wssdk.ws
import org.json.JSONObject
import java.util.Currency

/**
 * 商品信息
 */
class IapProductInfo(internal val productDetails: ProductDetails) {

    internal var productId: String = ""

    internal var productType: String = BillingClient.ProductType.INAPP

    internal var formattedPrice: String = ""

    internal var currencyCode: String = ""

    internal var currencySymbol: String = ""

    internal var localizedTitle: String = ""

    internal var localizedDescription: String = ""

    internal var billingPeriod: String = ""

    // 订阅模式（INFINITE_RECURRING：循环订阅；FINITE_RECURRING：有期限订阅；NON_RECURRING：一次性购买）
    internal var recurrenceMode: Int = ProductDetails.RecurrenceMode.INFINITE_RECURRING

    internal var price: Double = 0.0

    init {
        productId = productDetails.productId
        // 商品类型
        productType = productDetails.productType
        localizedTitle = productDetails.name
        localizedDescription = productDetails.description

        // Micros are divided by 1e6 to give a Double, so 4990000 micros becomes 4.99, and a
        // missing offer gives 0.0.
        val (formattedPrice, price, currencyCode) = if (productType == BillingClient.ProductType.INAPP) {
            Triple(
                productDetails.oneTimePurchaseOfferDetails?.formattedPrice.toString(),
                (productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L).div(1e6),
                productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString())
        } else {
            val phase = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)
            Triple(phase?.formattedPrice.toString(), (phase?.priceAmountMicros ?: 0L).div(1e6), phase?.priceCurrencyCode.toString())
        }
        this.formattedPrice = formattedPrice
        this.price = price
        this.currencyCode = currencyCode
        // The symbol comes from java.util.Currency for the code found above, so its text depends
        // on the default locale.
        this.currencySymbol = Currency.getInstance(currencyCode).symbol

        // takeUnless turns an empty offer list into null, so a product with no subscription offers
        // keeps an empty billingPeriod and the INFINITE_RECURRING default.
        val pricingPhaseList = productDetails.subscriptionOfferDetails.takeUnless {
            it.isNullOrEmpty()
        }?.get(0)?.pricingPhases?.pricingPhaseList
        if (!pricingPhaseList.isNullOrEmpty()) {
            billingPeriod = pricingPhaseList[0]?.billingPeriod.toString()
            recurrenceMode = pricingPhaseList[0]?.recurrenceMode ?: ProductDetails.RecurrenceMode.INFINITE_RECURRING
        }
    }

    /**
     * billingPeriod and recurrenceMode are not written; if a put throws, the exception is
     * swallowed and the keys added so far are returned.
     */
    fun buildJSONObject(): JSONObject = JSONObject().apply {
        try {
            put("productId", productId)
            put("productType", if (productType == BillingClient.ProductType.INAPP) ws.ProductType.INAPP else ws.ProductType.SUBS)
            put("localizedTitle", localizedTitle)
            put("localizedDescription", localizedDescription)
            put("formattedPrice", formattedPrice)
            put("price", price)
            put("currencyCode", currencyCode)
            put("currencySymbol", currencySymbol)
        } catch (_: Exception) {}
    }
}
