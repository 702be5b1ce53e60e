/*
 * Bridges the Vungle ads SDK to the IWSAdsAdapter contract, turning Vungle callbacks into
 * InternalAdsListener events that carry the AdInfo each ad was loaded with. Each load call builds
 * a new ad object for the placement, attaches a listener and starts loading. The matching show
 * call plays whichever object the last load stored, so load has to come before show. Readiness
 * flags are set when a load succeeds and cleared when the ad ends or fails to load, and the ready
 * queries just return them.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

class VungleAdapter : IWSAdsAdapter {
    /**
     * Replaced on every loadRewardedAd call, so only the most recently loaded rewarded ad can be
     * played.
     */
    private var rewardAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * True from a successful load until the ad ends or a later load fails; isRewardedAdReady
     * returns it as is.
     */
    private var isRewardedReady = false
    var isInterstitialReady = false

    override fun initialize(appId: String, listener: IAdapterInitListener) {
        // Uses the application context from AppManager rather than an activity; the result arrives
        // later through the callbacks, and on failure the Vungle error code and message are passed
        // on.
        VungleAds.init(AppManager.application as Context, appId,
            object : InitializationListener{
                override fun onSuccess() {
                    listener.onInitialized()
                }

                override fun onError(vungleError: com.vungle.ads.VungleError) {
                    listener.onInitializeFailed(vungleError.code, vungleError.errorMessage)
                }
            })
    }

    override fun isInitialized(): Boolean {
        return VungleAds.isInitialized()
    }

    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // A null networkPlacement becomes an empty string instead of null.
        rewardAd = RewardedAd(
            activity,
            adInfo.networkPlacement.orEmpty(),
            AdConfig()
        )

        // The listener is attached before load() below is called, so load results go through it.
        rewardAd?.setAdListener(object : RewardedAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            // The impression event, not onAdStart, is what the caller sees as the ad being shown.
            override fun onAdImpression(baseAd: BaseAd) {
                listener.onAdShown(adInfo)
            }

            override fun onAdEnd(baseAd: BaseAd) {
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdClicked(baseAd: BaseAd) {
                listener.onAdClicked(adInfo)
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: com.vungle.ads.VungleError) {
                isRewardedReady = false
                // Error details are written onto the same AdInfo object the listener receives, so
                // the caller reads them from there.
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: com.vungle.ads.VungleError) {
                listener.onAdShowFailed(adInfo)
            }

            override fun onAdRewarded(baseAd: BaseAd) {
                listener.onUserRewarded(adInfo)
            }

            // Leaving the app and the start event are not forwarded.
            override fun onAdLeftApplication(baseAd: BaseAd) {
            }

            override fun onAdStart(baseAd: BaseAd) {
            }
        })

        rewardAd?.load()
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Does nothing if no rewarded ad was loaded; play events reach the listener attached in
        // loadRewardedAd, not the one passed here.
        rewardAd?.play(activity)
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        interstitialAd = InterstitialAd(
            activity,
            adInfo.networkPlacement.orEmpty(),
            AdConfig()
        )

        // Works like the rewarded listener but drives isInterstitialReady and has no reward event.
        interstitialAd?.setAdListener(object : InterstitialAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onAdStart(baseAd: BaseAd) {
            }

            override fun onAdImpression(baseAd: BaseAd) {
                listener.onAdShown(adInfo)
            }

            override fun onAdEnd(baseAd: BaseAd) {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdClicked(baseAd: BaseAd) {
                listener.onAdClicked(adInfo)
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: com.vungle.ads.VungleError) {
                isInterstitialReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: com.vungle.ads.VungleError) {
                listener.onAdShowFailed(adInfo)
            }
        })

        interstitialAd?.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Plays the stored interstitial; its outcome comes back through the listener attached in
        // loadInterstitialAd.
        interstitialAd?.play()
    }
}
