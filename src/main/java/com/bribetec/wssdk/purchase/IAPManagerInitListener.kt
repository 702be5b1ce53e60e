/*
 * Reacts to Google Play Billing connection events: an OK setup result calls
 * IAPManager.onInitialized, while any other result code and any lost service connection both call
 * IAPManager.retryInit with the context given at construction, so setup is attempted again in
 * either case.
 */
package com.bribetec.wssdk.purchase

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.bribetec.wssdk.ws

internal class IAPManagerInitListener(private val context: Context) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(ws.TAG, "IAP.onBillingSetupFinished() billingResult=[$billingResult]")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready.
            IAPManager.onInitialized()
        } else {
            IAPManager.retryInit(context)
        }
    }

    override fun onBillingServiceDisconnected() {
        // Connection lost; retry initialization.
        Log.i(ws.TAG, "IAP.onBillingServiceDisconnected()")
        IAPManager.retryInit(context)
    }
}
