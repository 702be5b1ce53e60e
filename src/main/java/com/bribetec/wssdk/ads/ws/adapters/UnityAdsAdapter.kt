/*
 * Bridges the Unity Ads SDK to the IWSAdsAdapter contract by mapping its init, load and show
 * listeners onto IAdapterInitListener and InternalAdsListener calls. Unity Ads loads and shows by
 * placement id, so the adapter keeps no ad objects, only one ready flag for each ad kind. The
 * rewarded and interstitial paths make the same UnityAds.load and UnityAds.show calls. They differ
 * only in which flag they change and in whether completion grants a reward. A flag is set by a
 * load callback and cleared by a load failure or by show completion.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsInitializationError
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.ads.UnityAdsShowOptions
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

/**
 * Unity Ads adapter.
 */
class UnityAdsAdapter : IWSAdsAdapter {
    override fun initialize(appId: String, listener: IAdapterInitListener) {
        UnityAds.initialize(AppManager.application as Context, appId, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                listener.onInitialized()
            }

            override fun onInitializationFailed(error: UnityAdsInitializationError?, message: String?) {
                // A null error becomes code 0 and a null message becomes an empty string.
                // Otherwise the code is the enum ordinal, so its value follows the declaration
                // order of UnityAdsInitializationError.
                listener.onInitializeFailed(error?.ordinal ?: 0, message ?: "")
            }
        })
    }

    /**
     * Asks the SDK instead of keeping a flag of its own.
     */
    override fun isInitialized(): Boolean =
        UnityAds.isInitialized()

    /**
     * Readiness is tracked here per ad kind because this adapter holds no loaded ad objects.
     * Because it is internal, other module code can also change it.
     */
    internal var isRewardedReady = false
    override fun isRewardedAdReady(): Boolean =
        isRewardedReady

    internal var isInterstitialReady = false
    override fun isInterstitialAdReady(): Boolean =
        isInterstitialReady

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // networkPlacement goes straight to the SDK, with no null check here.
        UnityAds.load(adInfo.networkPlacement, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAdsLoadError,
                message: String
            ) {
                isRewardedReady = false
                // The ordinal of the error enum is used as the numeric error code; for example,
                // the first declared UnityAdsLoadError constant gives 0.
                adInfo.errorCode = error.ordinal
                adInfo.errorMessage = message
                listener.onAdLoadFailed(adInfo)
            }
        })
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Each show uses a new default UnityAdsShowOptions, and the placement id picks which
        // loaded ad plays.
        UnityAds.show(activity, adInfo.networkPlacement, UnityAdsShowOptions(), object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(
                placementId: String,
                error: UnityAdsShowError,
                message: String
            ) {
                // A show failure is forwarded without clearing isRewardedReady, so the adapter
                // still reports ready afterwards.
                listener.onAdShowFailed(adInfo)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                listener.onAdShown(adInfo)
            }

            override fun onUnityAdsShowClick(placementId: String) {
                listener.onAdClicked(adInfo)
            }

            override fun onUnityAdsShowComplete(
                placementId: String,
                state: UnityAdsShowCompletionState
            ) {
                // Completion in any state clears readiness, but only COMPLETED grants the reward.
                // onUserRewarded is sent before onAdClosed, so the listener sees the reward before
                // the close. Any other state produces only onAdClosed.
                isRewardedReady = false
                if (state == UnityAdsShowCompletionState.COMPLETED) {
                    listener.onUserRewarded(adInfo)
                }
                listener.onAdClosed(adInfo)
            }
        })
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // This is the same load call as the rewarded path; only the flag it updates differs.
        UnityAds.load(adInfo.networkPlacement, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAdsLoadError,
                message: String
            ) {
                isInterstitialReady = false
                adInfo.errorCode = error.ordinal
                adInfo.errorMessage = message
                listener.onAdLoadFailed(adInfo)
            }
        })
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Failure, start and click are forwarded here just as in the rewarded show.
        UnityAds.show(activity, adInfo.networkPlacement, UnityAdsShowOptions(), object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(
                placementId: String,
                error: UnityAdsShowError,
                message: String
            ) {
                listener.onAdShowFailed(adInfo)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                listener.onAdShown(adInfo)
            }

            override fun onUnityAdsShowClick(placementId: String) {
                listener.onAdClicked(adInfo)
            }

            override fun onUnityAdsShowComplete(
                placementId: String,
                state: UnityAdsShowCompletionState
            ) {
                // Completion in any state ends the interstitial: it clears readiness and reports a
                // close with no reward.
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

        })
    }
}
