/*
 * Wraps one ad unit's load and show lifecycle and reports each step to analytics. A mediation
 * creates the underlying WsAd with this session as its listener; each callback stores the new
 * AdInfo, sends a ThinkingData event and then forwards to the outer listener. State moves from
 * Init to Loading to Loaded and ends at Invalid, which nothing here leaves, so each session loads
 * at most once. Paid revenue is summed and sent to ThinkingData, Firebase and Adjust. For MAX
 * reward and interstitial fills, a running eCPM average, fill count, first eCPM and recent eCPM
 * list are kept in Settings.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ads.applovin.MaxBannerAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Implements InternalAdsListener so the created ad reports straight to this session, which relays
 * to the nullable listener; enableLog only gates Logcat output.
 */
internal class AdSession(
    val adUnitId: String,
    private val adType: ws.ADType,
    var listener: InternalAdsListener?,
    var enableLog: Boolean = true
) : InternalAdsListener {
    /**
     * loadAd only starts a request from Init; Invalid is terminal and is set by destroy, load or
     * show failure, close, and banner destruction.
     */
    enum class STATE {
        Init,
        Loading,
        Loaded,
        Invalid
    }

    /**
     * Sent as session_uuid in every event, and passed as the id argument to
     * trackInternalUpdatableEvent for WS show events.
     */
    private var sessionId: String = UUID.randomUUID().toString()//这个实例的唯一标识

    private var wsAd: WsAd? = null
    internal var state = STATE.Init

    /**
     * Timestamps in seconds from currentTime; the cost_* event values are differences between
     * them, and each stays 0.0 until its step runs.
     */
    private var adRequestTime = 0.0
    private var adLoadedTime = 0.0
    private var adShowTime = 0.0
    /**
     * Replaced by the AdInfo of each callback through updateAdInfo, so getPrice and commonData
     * always read the latest callback's data.
     */
    private var adInfo = AdInfo()
    /**
     * Used to defer the Settings writes of saveAdLoadedEcpmInfo onto the main thread.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    private var isPreload: Boolean = false
    /**
     * Placement that currently owns the session; the banner methods act only when their tuId
     * matches it.
     */
    private var tuId: String = ""
    /**
     * Both are summed over every onAdRevenuePaid call and never reset, so reports carry running
     * totals: payments of 0.001 then 0.002 report ad_revenue 0.003 with ad_paid_count 2.
     */
    private var paidCount = 0
    private var totalRevenue = 0.0
    /**
     * Extra event properties from loadAd; they are put last in every event, so their keys replace
     * same-named built-in ones.
     */
    private var otherCommonData: JSONObject? = null

    /**
     * tuId of the request that started the load, kept even after later loadAd or showAd calls
     * switch tuId.
     */
    private var loadSource: String = ""

    /**
     * Stay blank for ad types other than RewardVideo and Interstitial, so no eCPM history is read
     * for them.
     */
    private var settingsKeyAvgEcpm: String = ""
    private var settingsKeyFillCount: String = ""
    private var settingsKeyEcpmList: String = ""
    private var settingsKeyFirstEcpm: String = ""
    /**
     * Snapshot of the stored average taken at construction, so events report the average before
     * this session's own fill.
     */
    private var curAdTypeAdLoadedAvgEcpm: Float = 0.0f
    private var curAdTypeAdLoadedIndex = 0

    internal var tag: String = ""
    internal var name: String = ""
    /**
     * False for banners, whose revenue is held and reported on hide, stop or destroy rather than
     * on each payment.
     */
    private var shouldSavePaidEvent = false

    init {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.new adUnitId=[${adUnitId}] adType=[${adType}]")
        }
        adInfo.adType = adType.toString()
        if (adType == ws.ADType.RewardVideo) {
            settingsKeyAvgEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_AVG.toString()
            settingsKeyFillCount = Settings.ID.ADS_REWARD_FILL_COUNT.toString()
            settingsKeyEcpmList = Settings.ID.ADS_REWARD_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString()
        } else if (adType == ws.ADType.Interstitial) {
            settingsKeyAvgEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_AVG.toString()
            settingsKeyFillCount = Settings.ID.ADS_INTERSTITIAL_FILL_COUNT.toString()
            settingsKeyEcpmList = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()
        }
        // Only reward and interstitial sessions have keys, so other types keep the 0.0 default.
        if (settingsKeyAvgEcpm.isNotBlank()) {
            curAdTypeAdLoadedAvgEcpm = Settings.getFloat(settingsKeyAvgEcpm, 0.0f)
        }
    }

    /**
     * Per-impression revenue of the latest AdInfo; the logged eCPM is this times 1000, and it is
     * 0.0 before any callback sets it.
     */
    fun getPrice(): Double {
        return adInfo.revenue ?: 0.0
    }

    fun getPriorityPrice(): Double {
        return adInfo.priorityRevenue ?: 0.0
    }

    /**
     * Marks Invalid first, then passes the session's own tuId so the banner teardown check in
     * destroyAdView always matches; non-banner ads are only marked Invalid.
     */
    fun destroy() {
        state = STATE.Invalid
        destroyAdView(tuId)
    }

    /**
     * Init starts a request; Invalid logs and returns; Loading or Loaded makes no new request but
     * lets a non-preload caller take ownership and, when Loaded, replays onAdLoaded.
     */
    fun loadAd(
        mediation: IMediation,
        tuId: String,
        isPreload: Boolean = false,
        failedCount: Int = 0,
        commonData: JSONObject? = null
    ) {
        adInfo.mediationName = mediation.getName()
        if (state != STATE.Loaded && state != STATE.Loading) {
            if (state != STATE.Init) {
                if (enableLog) {
                    Log.w(ws.TAG, "AdSession.loadAd error  state=[$state] tuId=[$tuId] adUnitId=[${adUnitId}]")
                }
                return
            }
            //开始load
            val activity = AppManager.getCurrentActivity()
            // Returning here leaves state at Init, so a later call can retry once an activity
            // exists.
            if (activity == null) {
                if (enableLog) {
                    Log.w(ws.TAG, "AdSession.loadAd activity is null adType=[${adType}] adUnitId=[${adUnitId}]")
                }
                return
            }
            // The session passes itself as the listener, so every ad callback passes through the
            // overrides below.
            wsAd = mediation.createAd(adType, adUnitId, activity, this)
            if (wsAd == null) {
                if (enableLog) {
                    Log.w(ws.TAG, "AdSession.loadAd wsAd is null ")
                }
                return
            }
            if (enableLog) {
                Log.d(ws.TAG, "AdSession.loadAd tuId=[${tuId}] adType=[${adType}] adUnitId=[${adUnitId}] isPreload=[${isPreload}]")
            }
            // Fields and the Loading state are set before wsAd.loadAd, so a callback that fires at
            // once still sees the right tuId, preload flag and state; onAdLoaded needs Loading to
            // record adLoadedTime.
            updateShouldSavePaidEvent()
            this.otherCommonData = commonData
            this.isPreload = isPreload
            this.tuId = tuId
            state = STATE.Loading
            loadSource = tuId
            adRequestTime = currentTime()
            wsAd?.loadAd(adUnitId)
            //打点
            val commonData = JSONObject()
            try {
                commonData.put("ad_mediation_name", adInfo.mediationName)
                commonData.put("ad_tu_id", tuId)
                commonData.put("adunit_id", adUnitId)
                commonData.put("ad_type", adType)
                commonData.put("session_uuid", sessionId)
                commonData.put("ad_load_source", tuId)
                commonData.put("ad_waterfall_name", name)
                commonData.put("ad_waterfall_tag", tag)
                // WS mediation takes its config fields from the WS waterfall manager and all
                // others from the regular one.
                if (adInfo.mediationName == "WS") {
                    commonData.put("ad_config_tag", AdsManager.getWSWaterfallManager(adType)?.configTag ?: "")
                    commonData.put("ad_config_version", AdsManager.getWSWaterfallManager(adType)?.configVersion ?: "")
                    commonData.put("ad_sub_config_tag", AdsManager.getWSWaterfallManager(adType)?.subConfigTag ?: "")
                } else {
                    commonData.put("ad_config_tag", AdsManager.getWaterfallManager(adType)?.configTag ?: "")
                    commonData.put("ad_config_version", AdsManager.getWaterfallManager(adType)?.configVersion ?: "")
                    commonData.put("ad_sub_config_tag", AdsManager.getWaterfallManager(adType)?.subConfigTag ?: "")
                }
                // Fill revenues are eCPMs divided by 1000 to match per-impression revenue, e.g.
                // 5.0 becomes 0.005; a missing manager gives 0.0.
                commonData.put("max_backup_fill_revenue", AdsManager.getWaterfallManager(adType)?.backupEcpm?.div(1000) ?: 0.0)
                commonData.put("max_winner_fill_revenue", AdsManager.getWaterfallManager(adType)?.getEcpm()?.div(1000) ?: 0.0)
                commonData.put("ws_winner_fill_revenue", AdsManager.getWSWaterfallManager(adType)?.getEcpm()?.div(1000) ?: 0.0)
                if (this.otherCommonData != null) {
                    for (key in this.otherCommonData!!.keys()) {
                        commonData.put(key, otherCommonData?.get(key))
                    }
                }
            } catch (e: Exception) {
                if (enableLog) {
                    Log.e(ws.TAG, "AdSession.commonData e=[${e}]")
                }
            }
            ThinkingDataManager.trackInternalEvent("ws_app_ad_request", commonData)
        } else {
            // A preload request never takes a session another placement already owns, while a real
            // request reassigns it.
            if (!isPreload) {
                this.isPreload = false
                this.tuId = tuId
                adInfo.tuId = tuId
                adInfo.isPreload = false
            }
            // While Loading nothing is sent now; the caller hears back when the pending load's
            // callback arrives.
            if (state == STATE.Loaded) {
                onAdLoadHitCache()
            }
        }
    }

    /**
     * tuId and adShowTime are set before showing, so show, click and close events carry this
     * placement and a correct cost_ad_show.
     */
    fun showAd(tuId: String) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.showAd tuId=[${tuId}] adType=[${adType}] adUnitId=[${adUnitId}] ecpm=[${adInfo.revenue?.times(1000)?.times(1)}]")
        }
        this.tuId = tuId
        adInfo.tuId = tuId
        adShowTime = currentTime()
        wsAd?.showAd()
        updateShouldSavePaidEvent()
    }

    fun isReady(): Boolean {
        // False once destroyAdView has cleared wsAd.
        return wsAd?.isReady() == true
    }

    /**
     * Banner-only, and ignored for any tuId other than the owning one; hiding reports the revenue
     * accumulated so far.
     */
    fun hideAdView(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).hideAd()
            //保存数据
            saveAdRevenuePaidData()
        }
    }

    fun destroyAdView(tuId: String) {
        // After teardown wsAd is null, so every later banner call and isReady become no-ops or
        // false.
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).destroyAdView()
            //保存数据
            saveAdRevenuePaidData()
            //置空并标记为无效
            wsAd = null
            state = STATE.Invalid
        }
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).setAdViewPosition(tuId, adPosition)
        }
    }

    /**
     * Re-enables the paid flag so that payments during refresh are reported on each payment.
     */
    fun startAdViewAutoRefresh(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            updateShouldSavePaidEvent()
            (wsAd as MaxBannerAd).startAdViewAutoRefresh()
        }
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).stopAdViewAutoRefresh()
            //保存数据
            saveAdRevenuePaidData()
        }
    }

    fun isInvalid(): Boolean {
        return state == STATE.Invalid
    }

    fun duration(): Double {
        // Seconds since the fill, e.g. loaded at 100.250 and now 130.000 gives 29.75; 0.0 if never
        // loaded.
        return if (adLoadedTime > 0) currentTime() - adLoadedTime else 0.0
    }

    private fun onAdLoadHitCache() {
        // Posted so the replayed onAdLoaded reaches the listener asynchronously, like a real load;
        // readiness is checked when the post runs, so an ad no longer ready sends nothing.
        Handler(Looper.getMainLooper()).post {
            if (isReady()) {
                if (enableLog) {
                    Log.d(ws.TAG, "AdSession.onAdLoadHitCache adType=[${adType}] adUnitId=[${adUnitId}] ecpm=[${getPrice() * 1000}]")
                }
                listener?.onAdLoaded(adInfo)
            }
        }
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdLoaded adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ecpm=[${(adInfo.revenue?.times(1000)?.times(1))}]  network=[${adInfo.networkName}] + testName=[${adInfo.abtestName}]")
        }
        // Stored first so that state handling, events and the listener all see the new fill's
        // data.
        updateAdInfo(adInfo = adInfo)
        // Set only on the first load. A later onAdLoaded while already Loaded, such as a banner
        // refresh, keeps the original load time, so cost_ad_load stays the first request-to-fill
        // time. A session destroyed while loading stays Invalid.
        if (state == STATE.Loading) {
            adLoadedTime = currentTime()
        }
        if (state != STATE.Invalid) {
            state = STATE.Loaded
        }
        if (settingsKeyFillCount.isNotBlank()) {
            // Index of this fill, e.g. a stored count of 4 gives 5; the stored count itself grows
            // later in saveAdLoadedEcpmInfo.
            curAdTypeAdLoadedIndex = Settings.getInt(settingsKeyFillCount, 0) + 1
        }
        // True for every non-banner, and for a banner only until its first paid event, so later
        // banner refresh fills send no loaded event.
        if (adInfo.adType != ws.ADType.Banner.toString() || (adInfo.adType == ws.ADType.Banner.toString() && paidCount < 1)) {
            //打点
            val commonData = commonData()
            commonData.put("wf_cost", adInfo.requestLatencyMillis / 1000.0)
            commonData.put("wf_response_size", adInfo.waterfallNetworkResponseSize)
            commonData.put("wf_ad_loaded_count", adInfo.adLoadedCount)
            commonData.put("wf_ad_load_failed_count", adInfo.adLoadFailedCount)
            commonData.put("wf_ad_not_start_count", adInfo.adNotStartCount)
            commonData.put("wf_winner_index", adInfo.winnerIndex)
            commonData.put("wf_winner_is_bidding", adInfo.winnerIsBidding)
            adInfo.networkCostMap?.let {
                for ((key, value) in it) {
                    // Spaces are removed from the network name and the cost rounded to three
                    // decimals, e.g. "A B" with 0.12345 becomes wf_network_cost_avg_AB = 0.123.
                    commonData.put("wf_network_cost_avg_" + key.replace(" ", ""), String.format(Locale.US, "%.3f", value).toDouble())
                }
            }
            commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
            ThinkingDataManager.trackInternalEvent("ws_app_ad_loaded", commonData)
        }
        //记录MAX激励视频/插屏的填充ecpm
        if (adInfo.mediationName == "MAX" && (adType == ws.ADType.RewardVideo || adType == ws.ADType.Interstitial)) {
            val ecpm = (adInfo.revenue?.times(1000)?.times(1))?.toFloat() ?: 0.0f
            mainHandler.post { saveAdLoadedEcpmInfo(ecpm) }
        }
        // Forwards the stored AdInfo, which updateAdInfo has already stamped with this session's
        // type, tuId and preload flag.
        listener?.onAdLoaded(adInfo = this.adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdLoadFailed adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] error_code=[${adInfo.errorCode}] reason=[${adInfo.errorMessage}] ")
        }
        updateAdInfo(adInfo = adInfo)
        if (state == STATE.Loading) {
            adLoadedTime = currentTime()
        }
        // A failed load makes the session Invalid whatever its prior state, so it cannot be loaded
        // again; cost_ad_load is the time until failure.
        state = STATE.Invalid
        //打点
        val commonData = commonData()
        commonData.put("wf_cost", adInfo.requestLatencyMillis / 1000.0)
        commonData.put("wf_response_size", adInfo.waterfallNetworkResponseSize)
        commonData.put("wf_ad_loaded_count", adInfo.adLoadedCount)
        commonData.put("wf_ad_load_failed_count", adInfo.adLoadFailedCount)
        commonData.put("wf_ad_not_start_count", adInfo.adNotStartCount)
        adInfo.networkCostMap?.let {
            for ((key, value) in it) {
                commonData.put("wf_network_cost_avg_" + key, String.format(Locale.US, "%.3f", value).toDouble())
            }
        }
        commonData.put("error_code", adInfo.errorCode)
        commonData.put("reason", adInfo.errorMessage)
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_failed_load", commonData)

        listener?.onAdLoadFailed(adInfo = this.adInfo)
    }

    override fun onAdShown(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdShown adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ecpm=[${(adInfo.revenue?.times(1000)?.times(1))}] ")
        }
        updateAdInfo(adInfo = adInfo)
        //打点
        val commonData = commonData()
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        commonData.put("cost_ad_show", adShowTime - adLoadedTime)
        // WS shows go through trackInternalUpdatableEvent with sessionId as the id; other
        // mediations send a plain event.
        if (adInfo.mediationName == "WS") {
            ThinkingDataManager.trackInternalUpdatableEvent("ws_app_ad_show", commonData, sessionId)
        } else {
            ThinkingDataManager.trackInternalEvent("ws_app_ad_show", commonData)
        }

        listener?.onAdShown(adInfo = this.adInfo)

        // WS interstitial revenue is reported on show through onAdRevenuePaid; WS reward revenue
        // is reported on close instead.
        if (adInfo.mediationName == "WS" &&
            adInfo.adType == ws.ADType.Interstitial.toString() ) {
            //借用onAdRevenuePaid()来上传数据
            onAdRevenuePaid(adInfo)
        }
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdShowFailed " + " adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo = adInfo)
        //打点
        val commonData = commonData()
        commonData.put("error_code", adInfo.errorCode)
        commonData.put("reason", adInfo.errorMessage)
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        commonData.put("cost_ad_show", adShowTime - adLoadedTime)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_failed_show", commonData)

        // Set after the event and before the listener, so the listener already sees Invalid.
        state = STATE.Invalid
        listener?.onAdShowFailed(adInfo = this.adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdClosed " + " adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo = adInfo)
        //打点
        val commonData = commonData()
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        commonData.put("cost_ad_show", adShowTime - adLoadedTime)
        // Time the ad stayed on screen, from showAd to close.
        commonData.put("cost_ad_close", currentTime() - adShowTime)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_close", commonData)

        // A closed ad cannot be shown again, so the session ends here before the listener runs.
        state = STATE.Invalid
        listener?.onAdClosed(adInfo = this.adInfo)

        if (adInfo.mediationName == "WS" &&
            adInfo.adType == ws.ADType.RewardVideo.toString() ) {
            //借用onAdRevenuePaid()来上传数据
            onAdRevenuePaid(adInfo)
        }
    }

    override fun onAdClicked(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdClicked " + " adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo = adInfo)
        //打点
        val commonData = commonData()
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        commonData.put("cost_ad_show", adShowTime - adLoadedTime)
        // Time from showAd to the click.
        commonData.put("cost_ad_click", currentTime() - adShowTime)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_click", commonData)
        listener?.onAdClicked(adInfo = this.adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onUserRewarded " + " adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo = adInfo)
        //打点
        val commonData = commonData()
        commonData.put("cost_ad_load", adLoadedTime - adRequestTime)
        commonData.put("cost_ad_show", adShowTime - adLoadedTime)
        // Time from showAd to the reward.
        commonData.put("cost_ad_rewarded", currentTime() - adShowTime)
        ThinkingDataManager.trackInternalEvent("ws_app_receive_reward", commonData)
        listener?.onUserRewarded(adInfo = this.adInfo)
    }

    private fun updateShouldSavePaidEvent() {
        // True for every type except Banner; called at load, show and banner refresh start.
        shouldSavePaidEvent = adType != ws.ADType.Banner
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        if (enableLog) {
            Log.i(ws.TAG, "AdSession.onAdRevenuePaid adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] revenue=[${adInfo.revenue}]")
        }
        // A null revenue adds 0.0 but still counts as a payment.
        totalRevenue += adInfo.revenue ?: 0.0
        paidCount++
        if (shouldSavePaidEvent) {
            saveAdRevenuePaidData()
        }
    }

    /**
     * Sends to three sinks: ThinkingData gets the cumulative total and count, Firebase
     * ad_impression gets the latest AdInfo revenue, and Adjust gets the cumulative total.
     */
    private fun saveAdRevenuePaidData() {
        //打点
        val commonData = commonData()
        try {
            commonData.put("ad_mediation_name", adInfo?.mediationName)
            commonData.put("ad_revenue", totalRevenue)
            commonData.put("ad_origin_revenue", totalRevenue)
            commonData.put("estimated_revenue", totalRevenue)
            commonData.put("ad_paid_count", paidCount)
        } catch (_: JSONException) {
        }
        ThinkingDataManager.trackInternalEvent("ws_app_ad_revenue", commonData)

        val bundle = Bundle()
        // Falls back to "appLovin" when no mediation name is set.
        bundle.putString("ad_platform", adInfo?.mediationName ?: "appLovin")
        bundle.putString("ad_unit_name", adInfo?.adUnitId)
        bundle.putString("ad_format", adInfo?.adType)
        bundle.putString("ad_source", adInfo?.networkName)
        bundle.putDouble("value", adInfo?.revenue ?: 0.0)
        bundle.putString("currency", "USD")
        FirebaseManager.logEvent(AppManager.application as Context, "ad_impression", bundle)
        //调用adjust事件
        trackAdjustEvent(totalRevenue)
    }

    private fun trackAdjustEvent(revenue: Double) {
        // The event token is read from config each time under adjust_event_token_ads.
        val adJustEvent = AdjustEvent(ConfigManager.getString("adjust_event_token_ads"))
        adJustEvent.setRevenue(revenue, "USD")
        Adjust.trackEvent(adJustEvent)
        if (enableLog) {
            Log.i(ws.TAG, "Adjust.trackEvent: revenue=[$revenue] token=[${adJustEvent.eventToken}]")
        }
    }

    /**
     * Overwrites the callback's type and tuId with this session's values and stamps isPreload, so
     * forwarded info always names the current owner.
     */
    private fun updateAdInfo(adInfo: AdInfo) {
        this.adInfo = adInfo
        this.adInfo?.adType = adType.toString()
        this.adInfo?.tuId = tuId
        adInfo.tuId = tuId
        adInfo.isPreload = isPreload
    }

    /**
     * Base properties shared by every callback event; a failure is logged and the fields put so
     * far are still returned, with the extra loadAd keys put last.
     */
    private fun commonData(): JSONObject {
        val commonData = JSONObject()
        try {

            commonData.put("ad_mediation_name", adInfo?.mediationName)
            commonData.put("ad_tu_id", adInfo?.tuId)
            commonData.put("ad_network_name", adInfo?.networkName)
            commonData.put("ad_placement", adInfo?.networkPlacement)
            commonData.put("adunit_id", adInfo?.adUnitId)
            commonData.put("ad_type", adType)

            commonData.put("estimated_revenue", adInfo?.revenue)
            commonData.put("precision", adInfo?.revenuePrecision)
            commonData.put("origin_revenue", adInfo?.revenue)
            commonData.put("priority_revenue", adInfo.priorityRevenue)

            commonData.put("session_uuid", sessionId)
            commonData.put("ad_abtest_name", adInfo?.abtestName)

            commonData.put("ad_load_source", loadSource)
            commonData.put("ad_creative_id", adInfo?.creativeIdentifier)
            commonData.put("ad_review_creative_id", adInfo?.adReviewCreativeIdentifier)
            commonData.put("ad_waterfall_name", name)
            commonData.put("ad_waterfall_tag", tag)

            commonData.put("max_backup_fill_revenue", AdsManager.getWaterfallManager(adType)?.backupEcpm?.div(1000) ?: 0.0)
            commonData.put("max_winner_fill_revenue", AdsManager.getWaterfallManager(adType)?.getEcpm()?.div(1000) ?: 0.0)
            commonData.put("ws_winner_fill_revenue", AdsManager.getWSWaterfallManager(adType)?.getEcpm()?.div(1000) ?: 0.0)

            if (adInfo?.mediationName == "WS") {
                commonData.put("ad_config_tag", AdsManager.getWSWaterfallManager(adType)?.configTag ?: "")
                commonData.put("ad_config_version", AdsManager.getWSWaterfallManager(adType)?.configVersion ?: "")
                commonData.put("ad_sub_config_tag", AdsManager.getWSWaterfallManager(adType)?.subConfigTag ?: "")
            } else {
                commonData.put("ad_config_tag", AdsManager.getWaterfallManager(adType)?.configTag ?: "")
                commonData.put("ad_config_version", AdsManager.getWaterfallManager(adType)?.configVersion ?: "")
                commonData.put("ad_sub_config_tag", AdsManager.getWaterfallManager(adType)?.subConfigTag ?: "")
            }

            // Reward and interstitial use type-specific key names; other types send neither value.
            if (adType == ws.ADType.RewardVideo) {
                commonData.put("ad_reward_loaded_avg_ecpm", curAdTypeAdLoadedAvgEcpm)
                commonData.put("ad_reward_loaded_index", curAdTypeAdLoadedIndex)
            } else if (adType == ws.ADType.Interstitial) {
                commonData.put("ad_interstitial_loaded_avg_ecpm", curAdTypeAdLoadedAvgEcpm)
                commonData.put("ad_interstitial_loaded_index", curAdTypeAdLoadedIndex)
            }

            if (otherCommonData != null) {
                for (key in otherCommonData!!.keys()) {
                    commonData.put(key, otherCommonData!!.get(key))
                }
            }
        } catch (e: Exception) {
            if (enableLog) {
                Log.e(ws.TAG, "AdsManager.commonData e=[${e}]")
            }
        }
        return commonData
    }

    private fun currentTime(): Double {
        // Seconds since boot, rounded to milliseconds; Locale.US keeps a dot as the decimal sign
        // so the string parses back, e.g. 123456789 ms gives 123456.789. elapsedRealtime is
        // unaffected by wall clock changes.
        return String.format(Locale.US, "%.3f", SystemClock.elapsedRealtime().toDouble() / 1000).toDouble()
    }

    /**
     * Updates the running mean as (avg × count + ecpm) / (count + 1), e.g. average 2.0 over 3
     * fills plus 6.0 gives 3.0 with count 4.
     */
    private fun saveAdLoadedEcpmInfo(ecpm: Float) {
        val fillCount = Settings.getInt(settingsKeyFillCount, 0) //成功填充的次数
        val ecpmSum = Settings.getFloat(settingsKeyAvgEcpm, 0.0f) * fillCount //填充的ecpm的总和
        Settings.edit().putInt(settingsKeyFillCount, fillCount + 1).apply()
        Settings.edit().putFloat(settingsKeyAvgEcpm, (ecpmSum + ecpm) / (fillCount + 1)).apply()
        // The first eCPM is written only while the stored value is absent (default -1.0) or not
        // positive.
        if (Settings.getFloat(settingsKeyFirstEcpm, -1.0f) <= 0) {
            if (enableLog) {
                Log.d(ws.TAG, "AdSession set first ecpm=[${ecpm}] adType=[${adType}] ")
            }
            Settings.edit().putFloat(settingsKeyFirstEcpm, ecpm).apply()
        }

        //设置ecpm列表,最多保留10个
        val ecpmListString = Settings.getString(settingsKeyEcpmList, "")
        var ecpmList: JSONArray? = null
        try {
            // A blank or unparseable stored list starts a new empty one.
            if (ecpmListString.isNotBlank()) {
                ecpmList = JSONArray(ecpmListString)
            }
        } catch (e: Exception) {
        }
        if (ecpmList == null) {
            ecpmList = JSONArray()
        }
        // At the cap the oldest entry is dropped before appending, so the list never grows past
        // USER_VALUE_RECENT_ECPM_COUNT.
        if (ecpmList.length() == AdsWaterfallManager.USER_VALUE_RECENT_ECPM_COUNT) {
            ecpmList.remove(0)
        }
        ecpmList.put(ecpm)
        Settings.edit().putString(settingsKeyEcpmList, ecpmList.toString()).apply()
    }
}
