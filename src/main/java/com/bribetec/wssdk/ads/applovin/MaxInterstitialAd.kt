/*
 * Wraps an AppLovin MAX interstitial for one ad unit id. The SDK object is built once with the
 * given listeners, and loadAd acts only when called with that same id. showAd shows only when the
 * SDK reports the ad ready and otherwise does nothing. Readiness is read straight from the SDK
 * object; no local flag is kept.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ads.WsAd

class MaxInterstitialAd(
    private var adUnitId: String,
    activity: Activity,
    adslistener: MaxAdListener,
    revenueListener: MaxAdRevenueListener
): WsAd {
    private val interstitialAd: com.applovin.mediation.ads.MaxInterstitialAd

    init {
        interstitialAd = com.applovin.mediation.ads.MaxInterstitialAd(adUnitId, activity)
        interstitialAd.setListener(adslistener)
        interstitialAd.setRevenueListener(revenueListener)
    }

    override fun loadAd(adUnitId: String) {
        if (adUnitId != this.adUnitId) {
            return
        }
        Log.i(ws.TAG, "MaxInterstitialAd.loadAd adUnitId=[${adUnitId}]")
        interstitialAd.loadAd()
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxInterstitialAd.showAd adUnitId=[${this.adUnitId}] isReady=[${interstitialAd.isReady}]")
        if (interstitialAd.isReady) {
            interstitialAd.showAd()
        }
    }

    override fun isReady(): Boolean {
        return interstitialAd.isReady
    }
}
