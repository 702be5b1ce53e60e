/*
 * Singleton that puts two ad waterfalls per ad type behind one API: one built on AppLovinManager
 * and one on WSAdsWaterfallManager. Load, show and view calls are routed by a tu id. init must run
 * first: it builds the managers, starts AppLovin initialization and starts a background loop that
 * restarts filling every five minutes. The managers report events back to this object only after
 * setExternalAdsListener has registered it with them. Those events update a per-type fill state
 * and the eCPM range that the WS waterfall requests. For show and readiness checks, whichever
 * waterfall reports the higher eCPM is used.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.util.Log
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.ads.ws.WSAdsWaterfallManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import java.util.LinkedHashMap
import kotlin.math.max
import org.json.JSONObject

object AdsManager: IMediation.InitializationListener, InternalAdsListener {
    private var hasInitialized = false
    /**
     * Set only inside the callback that onInitialized posts. It stops a second onAdInitialized
     * from being sent when the listener arrives later.
     */
    private var hasInitializeNotified = false
    /**
     * The first startAutoFill call only quick-preloads WS reward video. Every later call starts
     * full filling on both waterfalls.
     */
    private var hasQuickLoaded = false
    /**
     * 5 * 60 * 1000 = 300000 ms between monitor passes.
     */
    private const val AUTOFILL_MONITOR_INTERVAL_MILLIS = 5 * 60 * 1000L
    private var externalAdsListener: AdsListener? = null
    /**
     * Banner exists only in the AppLovin map, so any WS lookup for Banner returns null.
     */
    private val waterfallMangerMap: LinkedHashMap<ws.ADType, AdsWaterfallManager> = LinkedHashMap()
    private val wsWaterfallMangerMap: LinkedHashMap<ws.ADType, WSAdsWaterfallManager> = LinkedHashMap()
    private var interstitialAutoFillEnabled = false

    /**
     * Holds System.nanoTime of the previous logAdShouldShow call for each tu id.
     */
    private var lastShouldShowNanoTimeMap: LinkedHashMap<String, Long> = LinkedHashMap()

    /**
     * Filled by loadAd. A type cached here takes precedence over guessing the type from the tu id
     * suffix.
     */
    private val tuAdTypeMap = LinkedHashMap<String, ws.ADType>() // tu_id ==> adType

    private val REMOTE_CONFIG_TU_PREFIX = "tu_"

    fun init(context: Context) {
        AppLovinManager.initialize(context, this)

        waterfallMangerMap[ws.ADType.RewardVideo] = AdsWaterfallManager(context, AppLovinManager, ws.ADType.RewardVideo)
        waterfallMangerMap[ws.ADType.Interstitial] = AdsWaterfallManager(context, AppLovinManager, ws.ADType.Interstitial)
        waterfallMangerMap[ws.ADType.Banner] = AdsWaterfallManager(context, AppLovinManager, ws.ADType.Banner)

        wsWaterfallMangerMap[ws.ADType.RewardVideo] = WSAdsWaterfallManager(context, ws.ADType.RewardVideo)
        wsWaterfallMangerMap[ws.ADType.Interstitial] = WSAdsWaterfallManager(context, ws.ADType.Interstitial)

        // Reward video filling is always enabled. Interstitial filling is enabled only if an
        // earlier interstitial loadAd saved the setting.
        enableAutoFill(ws.ADType.RewardVideo)

        if (Settings.getBoolean(Settings.ID.ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString(), false)) {
            interstitialAutoFillEnabled = true
            enableAutoFill(ws.ADType.Interstitial)
        }

        startAutoFillMonitor()
    }

    /**
     * Runs from the monitor thread, so it can run concurrently with calls made from other threads.
     */
    internal fun startAutoFill() {
        if (hasQuickLoaded) {
            waterfallMangerMap[ws.ADType.RewardVideo]?.startAutoFill()
            wsWaterfallMangerMap[ws.ADType.RewardVideo]?.startAutoFill()
            waterfallMangerMap[ws.ADType.Interstitial]?.startAutoFill()
            wsWaterfallMangerMap[ws.ADType.Interstitial]?.startAutoFill()
        } else {
            wsWaterfallMangerMap[ws.ADType.RewardVideo]?.quickPreload()
            hasQuickLoaded = true
        }
    }

    // 广告自动填充机制
    private fun startAutoFillMonitor() {
        // The loop never exits. It sleeps before its first pass, so the first refill comes five
        // minutes after init.
        Thread {
            while (true) {
                try {
                    Thread.sleep(AUTOFILL_MONITOR_INTERVAL_MILLIS)
                    // Refills only while AppManager reports a current activity.
                    AppManager.getCurrentActivity()?.let {
                        startAutoFill()
                    }
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    // AppLovin 初始化完成回调
    override fun onInitialized() {
        hasInitialized = true

        for (manager in waterfallMangerMap.values) {
            manager.onInitialized()
        }
        for (manager in wsWaterfallMangerMap.values) {
            manager.onInitialized()
        }

        // Covers every ADType, including Banner. For Banner the range is computed but there is no
        // WS manager to receive it.
        for (adType in ws.ADType.entries) {
            updateRequestEcpmRange(adType)
        }

        // When no listener is set yet, the notice is sent later by setExternalAdsListener.
        if (externalAdsListener != null) {
            AppManager.sendExternalCallback {
                this.externalAdsListener!!.onAdInitialized()
                hasInitializeNotified = true
            }
        }
    }

    /**
     * Ties go to AppLovin: 1.2 against 1.2 picks AppLovin, while a WS priority eCPM of 1.5 picks
     * WS. A missing manager counts as 0.0.
     */
    private fun getWinnerWaterfallManager(adType: ws.ADType) : IWaterfallManager? {
        val appLovinEcpm = getWaterfallManager(adType)?.getEcpm() ?: 0.0
        val wsEcpm = getWSWaterfallManager(adType)?.getPriorityEcpm() ?: 0.0
        return if (appLovinEcpm >= wsEcpm) getWaterfallManager(adType) else getWSWaterfallManager(adType)
    }

    internal fun getWaterfallManager(adType: ws.ADType): AdsWaterfallManager? {
        return waterfallMangerMap[adType]
    }

    internal fun getWSWaterfallManager(adType: ws.ADType): WSAdsWaterfallManager? {
        return wsWaterfallMangerMap[adType]
    }

    /**
     * Registers this object with every manager, so internal events start flowing only after this
     * call.
     */
    fun setExternalAdsListener(listener: AdsListener?) {
        this.externalAdsListener = listener

        for (manager in waterfallMangerMap.values) {
            manager.setAdsListener(this)
        }
        for (manager in wsWaterfallMangerMap.values) {
            manager.setAdsListener(this)
        }

        // Handles an init that finished before the listener was set. The inner check re-tests the
        // flag when the callback actually runs.
        if (hasInitialized && !hasInitializeNotified) {
            AppManager.sendExternalCallback {
                if (!hasInitializeNotified) {
                    this.externalAdsListener?.onAdInitialized()
                }
            }
        }
    }

    /**
     * Makes every manager re-read its configuration.
     */
    internal fun updateConfig() {
        for (manager in waterfallMangerMap.values) {
            manager.initConfig()
        }
        for (manager in wsWaterfallMangerMap.values) {
            manager.initConfig()
        }
    }

    fun loadAd(adType: String, tuId: String) {
        // Matching ignores case, so "Banner" becomes Banner. Any unknown string falls back to
        // RewardVideo.
        val adTypeEnum = when (adType.lowercase()) {
            "banner" -> ws.ADType.Banner
            "interstitial" -> ws.ADType.Interstitial
            "rewardvideo" -> ws.ADType.RewardVideo
            else -> ws.ADType.RewardVideo
        }

        Log.d(ws.TAG, "AdsManager.loadAd adType=[$adType] tuId=[$tuId]")

        // 缓存 adType
        this.tuAdTypeMap[tuId] = adTypeEnum

        val adUnitId = convertTuToAdUnit(tuId)
        // convertTuToAdUnit falls back to the tu id itself, so this is blank only when tuId is
        // blank.
        if (adUnitId.isBlank()) {
            Log.w(ws.TAG, "AdsManager.loadAd error adUnitId=[$adUnitId]")
            return
        }

        // 开启插屏广告自动填充
        if (!interstitialAutoFillEnabled && adTypeEnum == ws.ADType.Interstitial) {
            Settings.edit().putBoolean(Settings.ID.ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString(), true).apply()
            interstitialAutoFillEnabled = true
            getWSWaterfallManager(adTypeEnum)?.loadAd(adUnitId, tuId, adTypeEnum)
        }

        getWaterfallManager(adTypeEnum)?.loadAd(adUnitId, tuId, adTypeEnum)
    }

    fun showAd(tuId: String) {
        Log.d(ws.TAG, "AdsManager.showAd tuId=[$tuId]")

        val adUnitId = convertTuToAdUnit(tuId)
        // The type comes from the loadAd cache, or from the tu id suffix if there is no cached
        // entry.
        getWinnerWaterfallManager(getAdTypeFromTu(tuId))?.showAd(adUnitId, tuId)
    }

    fun isAdReady(tuId: String): Boolean {
        val adUnitId = convertTuToAdUnit(tuId)
        return getWinnerWaterfallManager(getAdTypeFromTu(tuId))?.isAdReady(adUnitId) == true
    }

    fun logAdShouldShow(tuId: String) {
        // With no earlier call, the stored time is 0, so the interval is measured from the
        // nanoTime origin. Example: 2_500_000_000 ns becomes 2500 ms, which becomes 2.5 s. The
        // integer division drops sub-millisecond parts.
        var timeIntervalSeconds = (System.nanoTime() - (lastShouldShowNanoTimeMap[tuId] ?: 0)) / 1_000_000 / 1000.0
        lastShouldShowNanoTimeMap[tuId] = System.nanoTime()

        // Reports -1.0 while noAdFillTimeNanos is 0, meaning a fill has been recorded since the
        // last time the total dropped to zero.
        val noAdFillTimeSeconds = if (noAdFillTimeNanos == 0L) -1.0 else (System.nanoTime() - noAdFillTimeNanos) / 1_000_000 / 1000.0

        val adType = getAdTypeFromTu(tuId)
        val params = JSONObject().apply {
            put("ad_tu_id", tuId)
            put("ad_event_interval", timeIntervalSeconds)
            // Sum of both waterfalls. The two lines that follow log each waterfall separately.
            put("ad_fill_count", getFillCount(adType))
            put("ad_fill_count_max", getWaterfallManager(adType)?.getFillCount() ?: 0)
            put("ad_fill_count_ws", getWSWaterfallManager(adType)?.getFillCount() ?: 0)
            put("ad_no_fill_interval", noAdFillTimeSeconds)
            put("ad_type", adType)
            put("ad_config_tag", getWaterfallManager(adType)?.configTag ?: "")
            put("ad_config_version", getWaterfallManager(adType)?.configVersion ?: 0)
            put("ad_sub_config_tag", getWaterfallManager(adType)?.subConfigTag ?: "")
            put("ad_config_tag_ws", getWSWaterfallManager(adType)?.configTag ?: "")
            put("ad_config_version_ws", getWSWaterfallManager(adType)?.configVersion ?: 0)
            put("ad_sub_config_tag_ws", getWSWaterfallManager(adType)?.subConfigTag ?: "")
        }
        ThinkingDataManager.trackInternalEvent("ws_app_ad_should_show", params)

        // 在广告挂件即将展示时补充新广告，以保证能及时的展示广告
        if (getWaterfallManager(adType)?.getFillCount() == 0) {
            getWaterfallManager(adType)?.loadAd(convertTuToAdUnit(tuId), tuId, adType)
        }
        if (getWSWaterfallManager(adType)?.getFillCount() == 0) {
            getWSWaterfallManager(adType)?.startAutoFill()
        }
    }

    fun hideAdView(tuId: String) {
        // View operations (hide, destroy, position, refresh) go only to the AppLovin waterfall.
        getWaterfallManager(getAdTypeFromTu(tuId))?.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        getWaterfallManager(getAdTypeFromTu(tuId))?.destroyAdView(tuId)
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        getWaterfallManager(getAdTypeFromTu(tuId))?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        getWaterfallManager(getAdTypeFromTu(tuId))?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        getWaterfallManager(getAdTypeFromTu(tuId))?.stopAdViewAutoRefresh(tuId)
    }

    private fun getAdTypeFromTu(tuId: String): ws.ADType {
        val typeFromMap = tuAdTypeMap[tuId]
        Log.d(ws.TAG, "AdsManager.getAdTypeFromTu tuId=[${tuId}]  adType=[${typeFromMap}]")
        if (typeFromMap != null) {
            return typeFromMap
        }

        // "home_b" gives "b", which is Banner. A tu id with no underscore uses the whole string as
        // the suffix, so "reward" falls back to RewardVideo.
        val suffix = tuId.split('_').last().lowercase()
        val adType = when (suffix) {
            "r" -> ws.ADType.RewardVideo
            "i" -> ws.ADType.Interstitial
            "b" -> ws.ADType.Banner
            else -> ws.ADType.RewardVideo
        }
        Log.d(ws.TAG, "AdsManager.showAd tuId=[${tuId}]  adType22=[${adType}]")
        return adType
    }

    /*
        当外部传入的是 tu_id 时会在代码中被替换成真实的 adUnitId；
        找不到配置时按后缀查找默认配置，仍找不到则原样返回。
     */
    private fun convertTuToAdUnit(tuId: String): String {
        // Example: "main_r" looks up "tu_main_r", then "tu_default_r". If neither key has a value,
        // "main_r" is returned unchanged.
        val remoteConfigKey = if (tuId.startsWith(REMOTE_CONFIG_TU_PREFIX)) tuId else "$REMOTE_CONFIG_TU_PREFIX$tuId"
        var adUnitId = ConfigManager.getString(remoteConfigKey)

        if (adUnitId.isNullOrBlank() && tuId.length > 1) {
            val suffix = tuId.split('_').last().lowercase()
            if (suffix.isNotBlank()) {
                adUnitId = ConfigManager.getString(REMOTE_CONFIG_TU_PREFIX + "default_$suffix")
            }
        }

        return if (adUnitId.isNullOrBlank()) tuId else adUnitId
    }

    private fun enableAutoFill(adType: ws.ADType) {
        getWaterfallManager(adType)?.enableAutoFill()
        getWSWaterfallManager(adType)?.enableAutoFill()
    }

    /**
     * Initialized when the object is created, so until the first fill the no-fill interval counts
     * from that moment.
     */
    private var noAdFillTimeNanos = System.nanoTime()
    private fun getFillCount(adType: ws.ADType): Int {
        return (getWaterfallManager(adType)?.getFillCount() ?: 0) + (getWSWaterfallManager(adType)?.getFillCount() ?: 0)
    }

    /**
     * Fill counts are read when the callback runs. A load that brings the total to 1 clears the
     * no-fill timestamp, and a close that brings it to 0 sets it.
     */
    private fun onFillStatusChanged(adInfo: AdInfo, isLoaded: Boolean) {
        val adType = getAdType(adInfo.adType)
        if (isLoaded && getFillCount(adType) == 1) {
            noAdFillTimeNanos = 0
        }

        if (!isLoaded && getFillCount(adType) == 0) {
            noAdFillTimeNanos = System.nanoTime()
        }

        updateRequestEcpmRange(adType)
    }

    /**
     * Example for RewardVideo: AppLovin eCPM 0.05 and user value 0.4 give max(0.05, 0.2) = 0.2.
     * The priority is then 0.6, and WS optimization is enabled. For Interstitial the same inputs
     * give 0.08 and 0.24, and optimization is not enabled.
     */
    private fun updateRequestEcpmRange(adType: ws.ADType) {
        var baseEcpm = getWaterfallManager(adType)?.getEcpm() ?: 0.0
        val userValue = ws.getUserValue()
        baseEcpm = max(baseEcpm, userValue * if (adType == ws.ADType.RewardVideo) 0.5 else 0.2)
        val priorityEcpm = baseEcpm * 3

        if (baseEcpm >= 0.1) {
            getWSWaterfallManager(adType)?.enableAutoFillOptimize()
        }

        getWSWaterfallManager(adType)?.setEcpmRange(baseEcpm, priorityEcpm)
    }

    /**
     * Matches case-insensitively. Null or unknown strings become RewardVideo.
     */
    private fun getAdType(adType: String?): ws.ADType {
        return when (adType?.lowercase()) {
            "rewardvideo" -> ws.ADType.RewardVideo
            "interstitial" -> ws.ADType.Interstitial
            "banner" -> ws.ADType.Banner
            else -> ws.ADType.RewardVideo
        }
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        // Preload results are not reported to the external listener.
        if (!adInfo.isPreload) {
            adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdLoaded(tuId) } }
        }

        onFillStatusChanged(adInfo, true)
    }

    /**
     * A failed load does not change the fill state or the eCPM range.
     */
    override fun onAdLoadFailed(adInfo: AdInfo) {
        if (!adInfo.isPreload) {
            adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdLoadFailed(tuId) } }
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdShown(tuId) } }
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdShowFailed(tuId) } }
    }

    override fun onAdClosed(adInfo: AdInfo) {
        adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdClosed(tuId) } }

        // A close is treated as the loss of one fill.
        onFillStatusChanged(adInfo, false)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onAdClicked(tuId) } }
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        adInfo.tuId?.let { tuId -> AppManager.sendExternalCallback { externalAdsListener?.onUserRewarded(tuId) } }
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
    }
}
