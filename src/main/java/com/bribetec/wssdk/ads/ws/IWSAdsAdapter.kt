/*
 * Defines what an ad adapter must do: initialize once with an app id and report the result through
 * IAdapterInitListener, then load, check and show rewarded or interstitial ads for an Activity.
 * Each load and show result arrives through the InternalAdsListener passed to that call.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity

import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

interface IWSAdsAdapter {
    fun initialize(appId:String, listener: IAdapterInitListener)
    fun isInitialized():Boolean
    fun loadRewardedAd(adInfo:AdInfo, activity:Activity, listener: InternalAdsListener)
    fun isRewardedAdReady():Boolean
    fun loadInterstitialAd(adInfo:AdInfo, activity:Activity, listener: InternalAdsListener)
    fun isInterstitialAdReady():Boolean
    fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
    fun showInterstitialAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
}
