/*
 * Rewarded WsAd that passes load, show and readiness checks to a WSWaterfallAdImp built from the
 * waterfall config, activity and listener. It keeps no state of its own besides that delegate.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity

import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd

internal class WSRewardedAd(private val waterfallConfig: WSOriginWaterfallConfig, val activity: Activity, val listener: InternalAdsListener):
    WsAd{

    private var adsImp = WSWaterfallAdImp(waterfallConfig, activity, listener)

    override fun loadAd(adUnitId:String) {
        adsImp.loadAd(adUnitId)
    }

    override fun showAd() {
        adsImp.showAd()
    }

    override fun isReady():Boolean {
        return adsImp.isReady()
    }
}
