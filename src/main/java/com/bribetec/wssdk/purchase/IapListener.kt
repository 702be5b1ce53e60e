package com.bribetec.wssdk.purchase

/**
 * Results are passed as JSON strings together with an error code.
 */
interface IapListener {
    // init
    fun onInitialized()

    // query goods
    fun onQueryGoods(errorCode: Int, jsonProductIds: String?)

    // purchase result
    fun onPurchase(errorCode: Int, jsonPurchaseInfo: String?)

    // subscribe status
    fun onSubsStatus(errorCode: Int, jsonPurchaseInfo: String?)
}
