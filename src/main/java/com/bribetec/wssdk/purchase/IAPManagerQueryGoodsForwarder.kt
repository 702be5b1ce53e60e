/*
 * Passes query results unchanged to the wrapped listener; with a null listener the result is
 * dropped.
 */
package com.bribetec.wssdk.purchase

internal class IAPManagerQueryGoodsForwarder(
    private val listener: IAPManager.InternalIAPListener?
) : IAPManager.InternalQueryGoodsListener {
    override fun onQueryGoods(billingResult: Int, productInfoList: List<IapProductInfo>?) {
        listener?.onQueryGoods(billingResult, productInfoList)
    }
}
