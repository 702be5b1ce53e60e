/*
 * Completes a restore after product details are queried: an OK result caches the returned products
 * by productId and then processes the pending purchases, while any other result does nothing.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bribetec.wssdk.ws

internal class IAPManagerRestoreQueryListener(
    private val purchaseToQueryList: MutableList<Purchase>
) : IAPManager.InternalQueryGoodsListener {
    override fun onQueryGoods(billingResult: Int, productInfoList: List<IapProductInfo>?) {
        Log.i(
            ws.TAG,
            "IAP.restore.queryGoods: billingResult=[$billingResult], product.size=[${productInfoList?.size}] List=[$productInfoList]"
        )
        if (billingResult == BillingClient.BillingResponseCode.OK) {
            productInfoList?.forEach {
                IAPManager.productInfoMap[it.productId] = it
            }
            // Acknowledged purchases are skipped and each unacknowledged one goes to
            // handlePurchase with true; this runs even when productInfoList is null.
            purchaseToQueryList.forEach { purchase ->
                if (!purchase.isAcknowledged) {
                    IAPManager.handlePurchase(purchase, true)
                }
            }
        }
    }
}
