/*
 * Bridges the Pangle SDK to the IWSAdsAdapter contract by turning Pangle init, load and
 * interaction callbacks into IAdapterInitListener and InternalAdsListener calls. A successful load
 * stores the returned rewarded or interstitial ad object and raises that kind's ready flag. A
 * later show call attaches an interaction listener to the stored object and then displays it, so
 * show depends on an earlier successful load. Each ready flag goes back to false on a load error
 * or when the shown ad is dismissed.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

class PangleAdapter : IWSAdsAdapter {
    /**
     * Starts the Pangle SDK with a config that sets only the app id, and returns before either
     * callback fires.
     */
    override fun initialize(appId: String, listener: IAdapterInitListener) {
        val config = PAGConfig.Builder()
            .appId(appId)
            .build()

        // The cast throws if AppManager.application is not a Context, and in that case no callback
        // is called.
        PAGSdk.init(AppManager.application as Context, config, object : PAGSdk.PAGInitCallback {
            override fun success() {
                listener.onInitialized()
            }

            override fun fail(code: Int, msg: String?) {
                // A null message is passed on as an empty string, so the listener always gets
                // non-null text; the code is forwarded unchanged.
                listener.onInitializeFailed(code, msg ?: "")
            }
        })
    }

    /**
     * Asks the SDK instead of keeping a flag of its own.
     */
    override fun isInitialized(): Boolean =
        PAGSdk.isInitSuccess()

    /**
     * Holds the last rewarded ad given to onAdLoaded; showRewardedAd reads it, and each later
     * successful load replaces it.
     */
    private var rewardAd: PAGRewardedAd? = null
    /**
     * Only a successful rewarded load sets this true, and a load error or a dismissal resets it.
     * Because it is internal, other code in the module can also write it.
     */
    internal var isRewardedReady = false
    override fun isRewardedAdReady(): Boolean =
        isRewardedReady

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        val adRequest = PAGRewardedRequest()
        // When networkPlacement is null, no request is made and the listener hears neither success
        // nor failure.
        adInfo.networkPlacement?.let {
            PAGRewardedAd.loadAd(
                it,
                adRequest,
                object : PAGRewardedAdLoadListener {
                    override fun onError(code: Int, msg: String?) {
                        isRewardedReady = false
                        // The failure details are written into the shared AdInfo before the
                        // listener is told, so the listener reads the code and message from the
                        // object it receives.
                        adInfo.errorCode = code
                        adInfo.errorMessage = msg
                        listener.onAdLoadFailed(adInfo)
                    }

                    override fun onAdLoaded(ad: PAGRewardedAd?) {
                        // The ad is stored before the flag and the callback, so a show started
                        // from onAdLoaded finds it.
                        rewardAd = ad
                        isRewardedReady = true
                        listener.onAdLoaded(adInfo)
                    }
                }
            )
        }
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // The interaction listener is attached just before showing, which ties the events to this
        // call's adInfo and listener. If no ad is stored, the ?. calls skip both steps and no
        // callback fires.
        rewardAd?.setAdInteractionListener(object : PAGRewardedAdInteractionListener {
            override fun onAdShowed() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }

            override fun onAdDismissed() {
                // Dismissal clears readiness, but the stored rewardAd reference stays in place.
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onUserEarnedReward(rewardItem: PAGRewardItem?) {
                listener.onUserRewarded(adInfo)
            }

            override fun onUserEarnedRewardFail(errorCode: Int, errorMsg: String?) {
                // A failed reward is reported to the listener as a show failure, and the ready
                // flag is left unchanged.
                listener.onAdShowFailed(adInfo)
            }

        })
        rewardAd?.show(activity)
    }

    private var interstitialAd: PAGInterstitialAd? = null
    /**
     * Works like isRewardedReady for the interstitial path.
     */
    internal var isInterstitialReady = false
    override fun isInterstitialAdReady(): Boolean =
        isInterstitialReady

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        val adRequest = PAGInterstitialRequest()
        adInfo.networkPlacement?.let {
            PAGInterstitialAd.loadAd(
                it,
                adRequest,
                object : PAGInterstitialAdLoadListener {
                    override fun onError(code: Int, msg: String?) {
                        isInterstitialReady = false
                        adInfo.errorCode = code
                        adInfo.errorMessage = msg
                        listener.onAdLoadFailed(adInfo)
                    }

                    override fun onAdLoaded(ad: PAGInterstitialAd?) {
                        // This follows the rewarded load path, except that the flag is set before
                        // the ad is stored; both still happen before the listener call.
                        isInterstitialReady = true
                        interstitialAd = ad
                        listener.onAdLoaded(adInfo)
                    }
                }
            )
        }
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // The interstitial listener has no reward callbacks, so only shown, clicked and closed
        // events are forwarded.
        interstitialAd?.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
            override fun onAdShowed() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }

            override fun onAdDismissed() {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }
        })
        interstitialAd?.show(activity)
    }
}
