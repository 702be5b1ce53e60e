/*
 * Loads one ad by stepping through a waterfall of configured placements (pids), one at a time,
 * through platform adapters, and passes the result to an outer listener. loadAd picks a starting
 * pid by price range. loadAdInternal initializes the pid's adapter when needed and then starts the
 * load on the main thread, passing this object as the callback target. onAdLoadFailed moves to the
 * next pid while that pid's floor price stays in range; otherwise it ends the request. The index,
 * loading flag and one AdInfo are shared across these calls, and showAd and isReady use the
 * adapter of the last pid whose load was started.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.ads.ws.adapters.WSAdapterFactory
import com.bribetec.wssdk.ws

class WSWaterfallAdImp(
    private val waterfallConfig: WSOriginWaterfallConfig,
    val activity: Activity,
    val listener: InternalAdsListener) : WsAd, InternalAdsListener {

    companion object {
        private const val MAX_INIT_COUNT = 3
    }

    private var firstRequestTime : Long = 0
    private var isLoading = false
    private val adInfo = AdInfo()
    private var curPidLoadIndex = 0
    private var adsAdapter: IWSAdsAdapter? = null
    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun loadAd(adUnitId: String) {
        // An empty or null pid list gives size 0, so 0 >= 0 returns at once, clears the loading
        // flag and reports a failed load.
        if (curPidLoadIndex >= waterfallConfig.pidList?.size ?: 0)
        {
            isLoading = false
            listener.onAdLoadFailed(adInfo)
            return
        }
        // The exhausted check runs before this guard, so an empty pid list reports failure even
        // while a load is running.
        if (isLoading) return

        isLoading = true

        firstRequestTime = System.nanoTime()

        adInfo.mediationName = "WS"
        adInfo.adUnitId = adUnitId

        // Example: floors [50, 30, 10] with minPrice 20 and maxPrice 40 start at index 1, because
        // 50 is out of range.
        curPidLoadIndex = getMaxPricePidIndex()

        // This count starts at the full pid count and drops by one for each pid whose load
        // actually starts.
        adInfo.adNotStartCount = getPidSize()

        loadAdInternal()
    }

    override fun showAd() {
        // The adType written by the last started load selects which adapter show method runs, on
        // the main thread.
        mainHandler.post{
            if (adInfo.adType == ws.ADType.RewardVideo.toString())
            {
                adsAdapter?.showRewardedAd(adInfo, activity, this)
            }
            else if(adInfo.adType == ws.ADType.Interstitial.toString())
            {
                adsAdapter?.showInterstitialAd(adInfo, activity, this)
            }
        }
    }

    /**
     * Returns false until a load has set an adapter and an ad type.
     */
    override fun isReady(): Boolean {
        if (adInfo.adType == ws.ADType.RewardVideo.toString())
        {
            return adsAdapter?.isRewardedAdReady() ?: false
        }
        else if(adInfo.adType == ws.ADType.Interstitial.toString())
        {
            return adsAdapter?.isInterstitialAdReady() ?: false
        }
        return false
    }

    private fun getPidSize(): Int {
        return waterfallConfig.pidList?.size ?: 0
    }

    // Number of adapter initialization attempts, capped at MAX_INIT_COUNT
    private var initializeCount = 0
    fun loadAdInternal()
    {
        // A null pid list skips the whole block, with no callback to the listener.
        waterfallConfig.pidList?.get(curPidLoadIndex)?.also {
            val adapter = WSAdapterFactory.getAdapter(it.platform)
            if (adapter == null) {
                // A platform with no adapter fails this pid like a load failure.
                adInfo.networkName = it.platform
                onAdLoadFailed(adInfo)
                return
            }

            if (!adapter.isInitialized()) {
                // The count belongs to the instance and is never reset, so all loads share three
                // initialization attempts; past that this pid fails like a load failure.
                initializeCount += 1
                if (initializeCount > MAX_INIT_COUNT) {
                    adInfo.networkName = it.platform
                    onAdLoadFailed(adInfo)
                    return
                }
                adapter.initialize(waterfallConfig.platformAppId, object : IAdapterInitListener {
                    override fun onInitialized()
                    {
                        // Retries the same pid; if the adapter now reports itself initialized, the
                        // initialization branch is skipped.
                        loadAdInternal()
                    }

                    override fun onInitializeFailed(errorCode: Int, errorMessage: String) {
                        // Each delayed retry counts as another attempt, so the fourth
                        // uninitialized pass fails the pid.
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                loadAdInternal()
                            }, 500)
                    }
                })

                return
            }

            adInfo.adType = it.adType.toString()

            adInfo.networkName = it.platform
            adInfo.networkPlacement = it.pid
            adInfo.adNotStartCount -= 1

            // Loads are posted to the main thread, and the adapter reports back through this
            // object's callbacks.
            mainHandler.post{
                if (adInfo.adType == ws.ADType.RewardVideo.toString())
                {
                    adapter.loadRewardedAd(adInfo, activity, this)
                }
                else if(adInfo.adType == ws.ADType.Interstitial.toString())
                {
                    adapter.loadInterstitialAd(adInfo, activity, this)
                }
            }

            // Stored after posting, so showAd and isReady target the adapter of the most recently
            // started pid.
            adsAdapter = adapter
        }
    }


    // First pid whose floor price lies within the configured price range, else the last pid
    private fun getMaxPricePidIndex(): Int
    {
        // Returns the first pid whose floor price lies in range. loadAd's earlier check means the
        // pid list is never empty here.
        for( index in 0 .. getPidSize() - 1)
        {
            val pidConfig = waterfallConfig.pidList!![index];
            if (waterfallConfig.minPrice <= pidConfig.floorPrice && pidConfig.floorPrice <= waterfallConfig.maxPrice)
                return index
        }

        return getPidSize() - 1
    }

    private fun loadNextPid()
    {
        if (!hasNextPid()) return

        // The index moves before the delay, so the delayed loadAdInternal reads the new pid.
        curPidLoadIndex ++

        Handler(Looper.getMainLooper()).postDelayed(
            {
                loadAdInternal()
            }, waterfallConfig.pidRequstIntervalMillis)
    }

    private fun hasNextPid(): Boolean
    {
        // Only the next pid is tested, so one out-of-range pid ends the waterfall even if later
        // pids are in range.
        if (getPidSize() == 0 || curPidLoadIndex >= getPidSize() - 1)
        {
            return false
        }

        val pidConfig = waterfallConfig.pidList!![curPidLoadIndex + 1];
        return (waterfallConfig.minPrice <= pidConfig.floorPrice && pidConfig.floorPrice <= waterfallConfig.maxPrice)
    }

    private fun onRequestFinish() {
        isLoading = false
        // Converts nanoseconds to milliseconds, e.g. 1,500,000,000 ns becomes 1500.
        adInfo.requestLatencyMillis= (System.nanoTime() - firstRequestTime) / 1000000;

        // Replaces the map with one entry, the latency shared across pids 0 through the current
        // index, e.g. 1500 ms at index 2 gives 500.0.
        adInfo.apply{ networkCostMap = mutableMapOf(networkName!!
            to requestLatencyMillis / (curPidLoadIndex + 1).toDouble()
        )}
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        adInfo.adLoadedCount++
        adInfo.winnerIndex = curPidLoadIndex

        for( pidConfig in  waterfallConfig.pidList!!)
        {
            if (pidConfig.pid == adInfo.networkPlacement) {
                adInfo.apply {
                    // The floor price is divided by 1000, so a floor of 2500 gives a revenue of
                    // 2.5.
                    revenue = pidConfig.floorPrice / 1000.0
                    priorityRevenue = pidConfig.priorityPrice / 1000.0
                }
                break
            }
        }

        onRequestFinish()

        this.listener.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        // Either schedules the next pid after the configured interval or finishes and reports the
        // failure upward.
        adInfo.adLoadFailedCount++
        if (hasNextPid())
        {
            loadNextPid()
        }
        else
        {
            onRequestFinish()
            this.listener.onAdLoadFailed(adInfo)
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        this.listener.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        this.listener.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        // Closing clears the flag so that a later loadAd can start a new request.
        isLoading = false
        this.listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        this.listener.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        this.listener.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        this.listener.onAdRevenuePaid(adInfo)
    }
}
