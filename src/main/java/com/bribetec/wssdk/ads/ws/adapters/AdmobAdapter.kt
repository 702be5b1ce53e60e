/*
 * Wraps the Google Mobile Ads SDK behind IWSAdsAdapter and holds at most one rewarded ad and one
 * interstitial ad at a time. A load stores the returned ad object and sets a ready flag, which the
 * isXxxReady methods report. A show attaches a full-screen callback that clears both the ad and
 * its flag when the ad is dismissed or fails to show, so each show needs a fresh load first. Every
 * result is passed to the InternalAdsListener with the caller's AdInfo, and load errors are
 * written into that AdInfo.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

internal class AdmobAdapter: IWSAdsAdapter {
    /**
     * Holds the last loaded rewarded ad; it is null before any load and after a failed load, a
     * dismissal or a failed show.
     */
    private var rewaredAd: RewardedAd? = null
    /**
     * Kept in step with rewaredAd by every callback that sets or clears it.
     */
    private var isRewardedReady = false
    private var interstitialAd: InterstitialAd? = null
    private var isInterstitialReady = false
    /**
     * appId is not used. The outcome is judged by isInitialized once the SDK's completion callback
     * runs, and a failure is reported with code -1.
     */
    override fun initialize(appId: String, listener: IAdapterInitListener) {
        MobileAds.initialize(AppManager.application as Context) { initStatus ->
            if (isInitialized()) listener.onInitialized()
            else listener.onInitializeFailed(-1, "")
        }
    }

    override fun isInitialized(): Boolean {
        return try {
            // Looks up the status entry keyed by the MobileAds class name. A null anywhere in the
            // chain compares unequal to READY, so the result is false, as it is on any exception.
            MobileAds.getInitializationStatus()?.adapterStatusMap?.get("com.google.android.gms.ads.MobileAds")?.initializationState == AdapterStatus.State.READY
        }catch (e: Exception) {
            false
        }
    }

    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadRewardedAd(adInfo: AdInfo, aty: Activity, listener: InternalAdsListener) {
        val adRequest = AdRequest.Builder().build()

        // With a null networkPlacement nothing is requested and the listener is never called.
        adInfo.networkPlacement?.let {
            RewardedAd.load(aty, it, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Stores the ad and raises the flag before notifying, so a listener that calls
                    // show from onAdLoaded finds the ad ready.
                    rewaredAd = ad
                    isRewardedReady = true
                    listener.onAdLoaded(adInfo)
                }

                // Drops any earlier ad and copies the SDK's code and message into adInfo before
                // reporting the failure.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewaredAd = null
                    isRewardedReady = false
                    adInfo.errorCode = adError.code
                    adInfo.errorMessage = adError.message
                    listener.onAdLoadFailed(adInfo)
                }
            })
        }
    }

    override fun showRewardedAd(adInfo: AdInfo, aty: Activity, listener: InternalAdsListener) {
        // The callback must be set before show so that dismiss and failure events reach it. If no
        // ad is loaded, this and the show call are both skipped and the listener hears nothing.
        rewaredAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
            }

            override fun onAdDismissedFullScreenContent() {
                // A shown ad is not reused; clearing it here makes isRewardedAdReady false until
                // the next load.
                rewaredAd = null
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                rewaredAd = null
                isRewardedReady = false
                listener.onAdShowFailed(adInfo)
            }

            // The shown event is tied to the impression, not to onAdShowedFullScreenContent, which
            // is left empty.
            override fun onAdImpression() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }
        }

        // The reward is reported from the show lambda, separately from the close event, so a
        // listener may receive it before or without onAdClosed.
        rewaredAd?.show(aty) { rewardItem ->
            listener.onUserRewarded(adInfo)
        }
    }

    /**
     * Follows the same pattern as loadRewardedAd. Each load overwrites the stored interstitial,
     * and a null placement is silently skipped.
     */
    override fun loadInterstitialAd(adInfo: AdInfo, aty: Activity, listener: InternalAdsListener) {
        val adRequest = AdRequest.Builder().build()
        adInfo.networkPlacement?.let {
            InterstitialAd.load(aty, it, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    isInterstitialReady = false
                    adInfo.errorCode = adError.code
                    adInfo.errorMessage = adError.message
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isInterstitialReady = true
                    listener.onAdLoaded(adInfo)
                }
            })
        }
    }

    /**
     * Follows the same callback handling as showRewardedAd; dismissal or a failed show clears the
     * ad so that a new load is required.
     */
    override fun showInterstitialAd(adInfo: AdInfo, aty: Activity, listener: InternalAdsListener) {
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
            }

            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                isInterstitialReady = false
                listener.onAdShowFailed(adInfo)
            }

            override fun onAdImpression() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }
        }
        // Interstitials have no reward callback; show does nothing if no ad is held.
        interstitialAd?.show(aty)
    }
}
