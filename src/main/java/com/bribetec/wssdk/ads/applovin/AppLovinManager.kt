/*
 * Adapts the AppLovin MAX SDK to the IMediation interface. It sets up the SDK, builds MAX banner,
 * rewarded and interstitial ad wrappers, and turns MAX callbacks into AdInfo records for an
 * InternalAdsListener. Setup needs an activity: if none is current, a lifecycle callback defers
 * initSDK until the first activity is created. Every callback that has a MaxAd passes it through
 * makeAdInfo, which copies ad fields and uses updateAdInfoForWaterfall to count waterfall load
 * states, average latency per network and locate the winning response. A separate revenue listener
 * reports paid non-banner impressions to ThinkingData and Firebase Analytics.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.facebook.ads.AdSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.TAG
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import org.json.JSONException
import org.json.JSONObject

object AppLovinManager : IMediation {
    /**
     * Set true only inside the initializeSdk completion lambda, so initSDK calls made before the
     * SDK reports completion still go ahead.
     */
    private var initialized = false
    /**
     * While false, the rewarded listener skips its waterfall log dumps.
     */
    private const val DEBUG = false
    override fun initialize(context: Context, listener: IMediation.InitializationListener) {
        init(context, listener)
    }

    /**
     * If AppManager.application is null and no activity is current, the safe call registers
     * nothing, so the SDK is not initialized and the listener is never called.
     */
    fun init(context: Context, listener: IMediation.InitializationListener) {
        Log.i(TAG, "AppLovinManager.init")
        if (AppManager.getCurrentActivity() != null) {
            initSDK(context, listener)
        }
        else
        {
            // Initialize once the first activity is created
            AppManager.application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // Unregistering before initializing makes this callback act only on the first
                    // activity created after registration.
                    AppManager.application?.unregisterActivityLifecycleCallbacks(this)
                    initSDK(context, listener)
                }

                override fun onActivityStarted(activity: Activity) {
                }

                override fun onActivityResumed(activity: Activity) {
                }

                override fun onActivityPaused(activity: Activity) {
                }

                override fun onActivityStopped(activity: Activity) {
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                }

                override fun onActivityDestroyed(activity: Activity) {
                }
            })
        }
    }

    internal fun initSDK(context: Context, listener: IMediation.InitializationListener) {
        // A repeat call after completion returns here without calling the listener again.
        if (initialized) return
        Log.i(TAG, "AppLovinManager.initSDK")
        val cpStartTime = System.nanoTime()
        AppLovinSdk.getInstance(context).mediationProvider = "max"
        // The MAX user identifier is the stored ThinkingData ID, so ad events and analytics share
        // one user key.
        AppLovinSdk.getInstance(context).userIdentifier = Settings.getString(Settings.ID.THINKING_DATA_ID.toString())
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context)
        // An empty array sets no data-processing options in the Facebook AdSettings.
        AdSettings.setDataProcessingOptions(emptyArray())
        AppLovinSdk.getInstance(AppManager.application).initializeSdk { configuration: AppLovinSdkConfiguration ->
            Log.i(TAG, "AppLovinSdk.initializeSdk OK")
            initialized = true
            // init cost in seconds
            val params = JSONObject()
            // Converts nanoseconds to seconds, e.g. 1_500_000_000 ns becomes 1.5 in the "cost"
            // field.
            params.put("cost", ((System.nanoTime() - cpStartTime) / 1_000.0 / 1_000.0 / 1_000.0))
            ThinkingDataManager.trackInternalEvent("ws_app_applovin_init", params)
            listener.onInitialized()
        }
    }

    /**
     * Each MAX listener object is passed twice because it serves as both the ad listener and the
     * revenue listener. Rewarded ads get the listener with reward callbacks, and any other ad type
     * returns null.
     */
    override fun createAd(
        adType: ws.ADType,
        adUnitId: String,
        activity: Activity,
        listener: InternalAdsListener
    ): WsAd? {
        Log.i(TAG, "AppLovinManager.createAd type=[${adType}] adUnitId=[${adUnitId}]")
        when (adType) {
            ws.ADType.Banner -> {
                val maxListener = InternalMaxAdListener(listener)
                return MaxBannerAd(adUnitId, activity, maxListener, maxListener)
            }
            ws.ADType.RewardVideo -> {
                val maxListener = InternalMaxRewardedListner(listener)
                return MaxRewardedAd(adUnitId, activity, maxListener, maxListener)
            }
            ws.ADType.Interstitial -> {
                val maxListener = InternalMaxAdListener(listener)
                return MaxInterstitialAd(adUnitId, activity, maxListener, maxListener)
            }
            else -> {
                Log.w(TAG, "xxx ----- AppLovinManager.loadAd not support adType=[${adType}]")
                return null;
            }
        }
    }

    /**
     * With a null ad every string field becomes empty and revenue and latency become zero.
     * priorityRevenue starts equal to revenue.
     */
    private fun makeAdInfo(ad: MaxAd?): AdInfo {
        val adInfo = AdInfo()
        adInfo.mediationName = this.getName()
        adInfo.adUnitId = ad?.adUnitId ?:""
        adInfo.networkName = ad?.networkName ?:""
        adInfo.networkPlacement = ad?.networkPlacement ?:""
        adInfo.creativeIdentifier = ad?.creativeId ?:""
        adInfo.adReviewCreativeIdentifier = ad?.adReviewCreativeId ?:""
        adInfo.revenue = ad?.revenue ?: 0.0
        adInfo.priorityRevenue = adInfo.revenue
        adInfo.revenuePrecision = ad?.revenuePrecision ?:""
        adInfo.requestLatencyMillis = ad?.requestLatencyMillis ?: 0L
        updateAdInfoForWaterfall(adInfo, ad?.waterfall)
        return adInfo
    }
    /**
     * Returns without touching adInfo when the waterfall or its response list is null, so failure
     * info may carry no waterfall stats.
     */
    private fun updateAdInfoForWaterfall(adInfo: AdInfo, waterfall: MaxAdWaterfallInfo?) {
        if (waterfall == null) return
        if (waterfall.networkResponses == null) return
        adInfo.waterfallNetworkResponseSize = waterfall.networkResponses.size
        adInfo.abtestName = waterfall.testName
        // set count
        val map = mutableMapOf(
            MaxNetworkResponseInfo.AdLoadState.AD_LOADED to 0,
            MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD to 0,
            MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED to 0
        )
        // Seeding all three states with zero means the !! lookups below always find a key, since
        // eachCountTo only adds to these entries. For example, responses [AD_LOADED,
        // FAILED_TO_LOAD, FAILED_TO_LOAD] give loaded 1, failed 2, not started 0.
        waterfall.networkResponses.groupingBy { it.adLoadState }.eachCountTo(map)
        adInfo.adLoadedCount = map[MaxNetworkResponseInfo.AdLoadState.AD_LOADED]!!
        adInfo.adLoadFailedCount = map[MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD]!!
        adInfo.adNotStartCount = map[MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED]!!
        // set cost
        val costMap = waterfall.networkResponses.filter {
            // Responses that were never attempted are dropped so they don't pull averages down.
            // The rest are grouped by network name and their latencies averaged in seconds, e.g.
            // 200 ms and 400 ms for one network give 0.3.
            it.adLoadState != MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED
        }.groupBy {
            it.mediatedNetwork.name
        }.mapValues { entry ->
            entry.value.map { it.latencyMillis / 1000.0 }.average()
        }
        adInfo.networkCostMap = costMap
        // set winner
        try {
            // The winner is the first loaded response whose credentials' placement_id equals the
            // ad's networkPlacement. When none matches, indexOfFirst gives -1 and the list lookup
            // throws. The catch logs the exception and leaves winnerIsBidding unchanged.
            val winnerInfoIndex =
                waterfall.networkResponses.indexOfFirst {
                    it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED && adInfo.networkPlacement == it.credentials.getString(
                        "placement_id"
                    )
                }
            // Stored 1-based: a match at position 2 gives 3, and no match gives 0.
            adInfo.winnerIndex = winnerInfoIndex + 1
            adInfo.winnerIsBidding = waterfall.networkResponses[winnerInfoIndex].isBidding
        } catch (e: Exception) {
            Log.i(
                TAG,
                "AppLovinSdk.exp e=[${e.message}]"
            )
        }
    }

    /**
     * This string fills mediationName in every AdInfo built here.
     */
    override fun getName(): String {
        return "MAX"
    }

    /**
     * Used for banners and interstitials. It forwards each MAX callback as an AdInfo, mapping
     * displayed to shown and hidden to closed.
     */
    open class InternalMaxAdListener(private val listener: InternalAdsListener) : MaxAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            Log.d(TAG, "Max.onAdLoaded ad=[${ad}]")
            listener.onAdLoaded(makeAdInfo(ad))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "Max.onAdDisplayed ad=[${ad}]")
            listener.onAdShown(makeAdInfo(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "Max.onAdHidden ad=[${ad}]")
            listener.onAdClosed(makeAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "Max.onAdClicked ad=[${ad}]")
            listener.onAdClicked(makeAdInfo(ad))
        }

        /**
         * A load failure has no MaxAd, so the info is built by hand from the unit ID and error.
         * Unlike the rewarded listener, no waterfall stats are added.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(TAG, "Max.onAdLoadFailed adUnitId=[${adUnitId}] error=[${error}]")
            val info = AdInfo()
            info.mediationName = AppLovinManager.getName()
            info.adUnitId = adUnitId
            info.errorCode = error.code
            info.errorMessage = error.message
            listener.onAdLoadFailed(info)
        }

        override fun onAdDisplayFailed(
            ad: MaxAd,
            error: MaxError
        ) {
            Log.d(TAG, "Max.onAdDisplayFailed ad=[${ad}] error=[${error}]")
            // Only the ad's info is forwarded; the MaxError code and message are not placed in it.
            listener.onAdShowFailed(makeAdInfo(ad))
        }

        override fun onAdRevenuePaid(ad: MaxAd) { // Ad revenue
            listener.onAdRevenuePaid(makeAdInfo(ad))
        }
    }

    /**
     * Banner revenue is ignored. Every other paid impression is sent as two ThinkingData events
     * and one Firebase ad_impression event.
     */
    class InternalMaxRevenueListener : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            if (ad.format == MaxAdFormat.BANNER) return
            Log.i(TAG, "Max.onAdRevenuePaid ad=[${ad}] revenue=[${ad.revenue}] revenuePrecision=[${ad.revenuePrecision}]")
            val dParams = JSONObject()
            try {
                dParams.put("revenue", ad.revenue)
                // Needs AppManager.application to be non-null, otherwise the !! throws. A
                // JSONException stops filling here, but the partly filled params are still
                // tracked.
                dParams.put("countryCode", AppLovinSdk.getInstance(AppManager.application!!).configuration.countryCode)
                dParams.put("networkName", ad.networkName)
                dParams.put("adUnitId", ad.adUnitId)
                dParams.put("adFormat", ad.format)
                dParams.put("placement", ad.placement)
            } catch (jsonException: JSONException) {
            }
            ThinkingDataManager.trackInternalEvent("ws_app_applovin_sdk_ad_revenue", dParams)
            // 统一广告收入
            val wsParams = JSONObject()
            try {
                // The keys here follow the shared ws_app_ad_revenue schema, with the mediation
                // name fixed to "MAX".
                wsParams.put("mediation_name", "MAX")
                wsParams.put("ad_revenue", ad.revenue)
                wsParams.put("ad_revenue_precision", ad.revenuePrecision)
                wsParams.put("ad_network_name", ad.networkName)
                wsParams.put("adunit_id", ad.adUnitId)
                wsParams.put("ad_formant", ad.format)
                wsParams.put("ad_placement", ad.placement)
                wsParams.put("ad_creative_id", ad.creativeId)
            } catch (jsonException: JSONException) {
            }
            ThinkingDataManager.trackInternalEvent("ws_app_ad_revenue", wsParams)
            // 广告收入 firebase
            val fbBundle = Bundle()
            // Uses the standard Firebase ad-impression parameters, with revenue always reported in
            // USD.
            fbBundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin")
            fbBundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.adUnitId)
            fbBundle.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.format.label)
            fbBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.networkName)
            fbBundle.putDouble(FirebaseAnalytics.Param.VALUE, ad.revenue)
            fbBundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD")
            FirebaseManager.logEvent(AppManager.application!!, "ad_impression", fbBundle)
        }
    }

    /**
     * Like InternalMaxAdListener, but it also forwards rewards and adds waterfall statistics to
     * load failures.
     */
    class InternalMaxRewardedListner(private val listener: InternalAdsListener) :
        MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            Log.d(TAG, "Max.onAdLoaded ad=[${ad}]")
            // With DEBUG on, the dump needs a non-null waterfall, because dumpWaterfall
            // dereferences it with !!.
            if (DEBUG) {
                val waterfall = ad.waterfall
                dumpWaterfall(waterfall)
            }
            listener.onAdLoaded(makeAdInfo(ad))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "Max.onAdDisplayed ad=[${ad}]")
            listener.onAdShown(makeAdInfo(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "Max.onAdHidden ad=[${ad}]")
            listener.onAdClosed(makeAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "Max.onAdClicked ad=[${ad}]")
            listener.onAdClicked(makeAdInfo(ad))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(TAG, "Max.onAdLoadFailed adUnitId=[${adUnitId}] error=[${error}]")
            if (DEBUG) {
                val waterfall = error.waterfall
                Log.d(TAG, "-----------------")
                Log.d(
                    TAG,
                    "code=[${error.code}] requestLatencyMillis=[${error.requestLatencyMillis}] " +
                            "mediatedNetworkErrorCode=[${error.mediatedNetworkErrorCode}] " +
                            "mediatedNetworkErrorCode=[${error.mediatedNetworkErrorMessage}]"
                )
                dumpWaterfall(waterfall)
            }
            val info = AdInfo()
            info.mediationName = AppLovinManager.getName()
            info.adUnitId = adUnitId
            info.errorCode = error.code
            info.errorMessage = error.message
            // The counts, per-network costs and winner lookup come from the error's waterfall, so
            // failed rewarded loads report how each network responded.
            updateAdInfoForWaterfall(info, error.waterfall)
            listener.onAdLoadFailed(info)
        }

        /**
         * Logs each network response with its index, placement ID, load state, latency, bidding
         * flag and error. It is called only when DEBUG is true.
         */
        private fun dumpWaterfall(waterfall: MaxAdWaterfallInfo?) {
            Log.d(TAG, "waterfall=[${waterfall}]")
            Log.d(TAG, "waterfall.name=[${waterfall?.name}]")
            Log.d(TAG, "waterfall.latencyMillis=[${waterfall?.latencyMillis}]")
            var index = 0
            for (networkResponseInfo in waterfall!!.networkResponses) {
                Log.d(TAG, "-")
                Log.d(TAG, "-------------------- $index")
                Log.d(
                    TAG,
                    "network=[${networkResponseInfo.mediatedNetwork.name}] " +
                            "placement_id=[${networkResponseInfo.credentials.getString("placement_id")}] " +
                            "adLoadState=[${networkResponseInfo.adLoadState}]"
                )
                Log.d(
                    TAG,
                    "latencyMillis=[${networkResponseInfo.latencyMillis}] " +
                            "isBidding=[${networkResponseInfo.isBidding}]   error=[${networkResponseInfo.error}] "
                )
                index++
            }
        }

        override fun onAdDisplayFailed(
            ad: MaxAd,
            error: MaxError
        ) {
            Log.d(TAG, "Max.onAdDisplayFailed ad=[${ad}] error=[${error}]")
            listener.onAdShowFailed(makeAdInfo(ad))
        }

        /**
         * Only the ad's info is forwarded; the MaxReward amount and label are not passed on.
         */
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            listener.onUserRewarded(makeAdInfo(ad))
        }

        /**
         * These deprecated rewarded-video callbacks are required by the interface but do nothing
         * here.
         */
        @Deprecated("Deprecated in Java")
        override fun onRewardedVideoStarted(ad: MaxAd) {
        }

        @Deprecated("Deprecated in Java")
        override fun onRewardedVideoCompleted(ad: MaxAd) {
        }

        /**
         * Revenue for rewarded ads goes to the internal listener instead of
         * InternalMaxRevenueListener's analytics events.
         */
        override fun onAdRevenuePaid(ad: MaxAd) {
            listener.onAdRevenuePaid(makeAdInfo(ad))
        }
    }
}
