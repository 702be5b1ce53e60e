/*
 * Continues a purchase after its product details are queried: only an OK result with at least one
 * product starts the billing flow, and it uses the first product in the list.
 */
package com.bribetec.wssdk.purchase

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.bribetec.wssdk.ws

internal class IAPManagerStartPurchaseListener(
    private val productId: String, private val activity: Activity,
    private val developerPayload: String?
) : IAPManager.InternalQueryGoodsListener {

    override fun onQueryGoods(billingResult: Int, productInfoList: List<IapProductInfo>?) {
        Log.i(
            ws.TAG,
            "IAP.startPurchase.queryGoods: billingResult=[$billingResult], productInfoList=[$productInfoList]"
        )
        if (billingResult == BillingClient.BillingResponseCode.OK && !productInfoList.isNullOrEmpty()) {
            // The first product is cached under the requested productId, not its own; an error
            // code, a null list or an empty list instead reports 4 with no purchase.
            IAPManager.productInfoMap[productId] = productInfoList[0]
            IAPManager.startPurchase(productInfoList[0], activity, developerPayload)
        } else {
            IAPManager.internalIapListener?.onPurchasesUpdated(4, null, false)
        }
    }
}
