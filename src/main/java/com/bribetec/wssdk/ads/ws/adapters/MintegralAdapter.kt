/*
 * Wraps Mintegral's reward-video and interstitial-video handlers behind IWSAdsAdapter. Each load
 * builds a new handler for the AdInfo placement, attaches a listener that forwards Mintegral
 * events to the InternalAdsListener, and starts loading. Show then calls show on whichever handler
 * was built last. Rewarded readiness is asked of the handler itself, while interstitial readiness
 * is a flag that is set on video load and cleared on close. initialize does no work and
 * isInitialized returns true, so loads need no setup step.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

internal class MintegralAdapter: IWSAdsAdapter {
    private var rewardHandler: MBRewardVideoHandler? = null
    override fun initialize(appId: String, listener: IAdapterInitListener) {
    }

    override fun isInitialized(): Boolean {
        return true
    }

    override fun isRewardedAdReady(): Boolean {
        // Before the first load the handler is null, so the adapter reports not ready.
        return rewardHandler?.isReady ?: false
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        aty: Activity,
        listener: InternalAdsListener
    ) {
        // Each load replaces the previous handler, so its listener and any video it loaded are no
        // longer reachable from this adapter.
        rewardHandler = MBRewardVideoHandler(aty, "", adInfo.networkPlacement).apply {
            setRewardVideoListener(object : RewardVideoListener {
                override fun onLoadSuccess(ids: MBridgeIds?) {
                }

                // Loaded is reported only when the video itself is ready; onLoadSuccess above is
                // ignored.
                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                    listener.onAdLoaded(adInfo)
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                    // Mintegral passes only a message here, so the error code is fixed at -1.
                    adInfo.errorCode = -1
                    adInfo.errorMessage = errorMsg
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    listener.onAdShown(adInfo)
                }

                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                    listener.onAdClosed(adInfo)
                }

                override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                    adInfo.errorCode = -1
                    adInfo.errorMessage = errorMsg
                    listener.onAdShowFailed(adInfo)
                }

                override fun onVideoAdClicked(ids: MBridgeIds?) {
                    listener.onAdClicked(adInfo)
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    // The reward is reported when the video completes, independently of onAdClose.
                    listener.onUserRewarded(adInfo)
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                }

            })
        }
        // Loading starts only after the listener is attached, so every load event goes through the
        // callbacks above.
        rewardHandler!!.load()
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        aty: Activity,
        listener: InternalAdsListener
    ) {
        // Does nothing before the first load; readiness is not checked here.
        rewardHandler?.show()
    }

    private var interstitialHandler: MBInterstitialVideoHandler? = null
    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }
    /**
     * Set only by onVideoLoadSuccess and cleared only by onAdClose; a failed load or a failed show
     * leaves it unchanged.
     */
    var isInterstitialReady = false
    override fun loadInterstitialAd(
        adInfo: AdInfo,
        aty: Activity,
        listener: InternalAdsListener
    ) {
        // Built the same way as the reward handler, and it likewise replaces any earlier
        // interstitial handler on each load.
        interstitialHandler = MBInterstitialVideoHandler(aty, "", adInfo.networkPlacement).apply {
            setInterstitialVideoListener(object : InterstitialVideoListener {
                // Loaded is reported only once the video itself has loaded, with
                // isInterstitialReady set; onLoadSuccess is ignored.
                override fun onLoadSuccess(ids: MBridgeIds?) {
                }

                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                    isInterstitialReady = true
                    listener.onAdLoaded(adInfo)
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    listener.onAdShown(adInfo)
                }

                override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                    isInterstitialReady = false
                    listener.onAdClosed(adInfo)
                }

                override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                    listener.onAdShowFailed(adInfo)
                }

                override fun onVideoAdClicked(ids: MBridgeIds?) {
                    listener.onAdClicked(adInfo)
                }

                // Closed is reported from onAdClose, when the user closes the ad.
                override fun onVideoComplete(ids: MBridgeIds?) {
                }


                // Reward-on-close events are not forwarded; the interstitial path never calls
                // onUserRewarded.
                override fun onAdCloseWithIVReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                }
            })
        }
        interstitialHandler!!.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        aty: Activity,
        listener: InternalAdsListener
    ) {
        // Shows the last built handler even if isInterstitialReady is false; without a prior load
        // it does nothing.
        interstitialHandler?.show()
    }
}
