/*
 * Wraps an AppLovin MAX rewarded ad for one ad unit id. The SDK object comes from
 * MaxRewardedAd.getInstance and is given the rewarded and revenue listeners. loadAd acts only when
 * called with the same id, and showAd shows only when the SDK reports the ad ready. isReady passes
 * the SDK's readiness through unchanged.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ads.WsAd

class MaxRewardedAd(
    private var adUnitId: String,
    activity: Activity,
    adslistener: MaxRewardedAdListener,
    revenueListener: MaxAdRevenueListener
): WsAd {
    private var rewardedAd: com.applovin.mediation.ads.MaxRewardedAd

    init {
        rewardedAd = com.applovin.mediation.ads.MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd.setListener(adslistener)
        rewardedAd.setRevenueListener(revenueListener)
    }

    override fun loadAd(adUnitId: String) {
        if (adUnitId != this.adUnitId) {
            return
        }
        Log.i(ws.TAG, "MaxRewardedAd.loadAd adUnitId=[${adUnitId}]")
        rewardedAd.loadAd()
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxRewardedAd.showAd adUnitId=[${this.adUnitId}] isReady=[${this.rewardedAd.isReady}]")
        if (rewardedAd.isReady) {
            rewardedAd.showAd()
        }
    }

    override fun isReady(): Boolean {
        return rewardedAd.isReady
    }
}
