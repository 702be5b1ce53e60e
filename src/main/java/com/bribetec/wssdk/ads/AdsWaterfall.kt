/*
 * Wraps one ad unit of one ad type in a single AdSession that is created on the first load,
 * replaced when it reports itself invalid, and dropped after a load failure or a view destroy. The
 * waterfall registers itself as the session's listener and counts consecutive load failures,
 * resetting the count on success, then forwards every event to the listener it was given. Loads
 * pass that count to the session, shows go through only when the session is ready, and ecpm
 * reports the session price per thousand.
 */
package com.bribetec.wssdk.ads

import android.util.Log
import com.bribetec.wssdk.ws
import org.json.JSONObject
import java.util.Locale

class AdsWaterfall(
    private val mediationImp: IMediation,
    val adType: ws.ADType,
    val adUnitId: String,
    private val listener: InternalAdsListener
) : InternalAdsListener {

    /**
     * AdsWaterfall 配置信息
     */
    class AdsWaterfallConfig {
        // 名字
        var name = ""

        // 标签
        var tag = ""

        // benchmark标记
        var benchmark = false

        // ecpm 区间
        var ecpmMin = 0.0
        /**
         * With ecpmMin at 0.0 and this at Double.MAX_VALUE, the default range has no upper bound.
         */
        var ecpmMax = Double.MAX_VALUE

        var adUnitId = ""
        var adType: ws.ADType = ws.ADType.RewardVideo

        override fun toString(): String {
            return "AdsWaterfallConfig(name='$name', tag='$tag', benchmark=$benchmark, ecpmMin=$ecpmMin, ecpmMax=$ecpmMax, adUnitId='$adUnitId', adType='$adType')"
        }
    }


    /**
     * Read only when a new session is built, so a config set later reaches the session only after
     * it is replaced.
     */
    internal var config: AdsWaterfallConfig? = null
    private var adSession: AdSession? = null
    /**
     * Load failures since the last success: onAdLoadFailed adds one and onAdLoaded sets it back to
     * 0.
     */
    private var failedCount = 0
    fun getFailedCount() = failedCount


    override fun toString(): String {
        return " [$adUnitId] - ${config?.name} - ${config?.tag} "
    }

    fun setConfig(config: AdsWaterfallConfig) {
        this.config = config
    }

    /**
     * An invalid session is destroyed before the null check, so a fresh one is built in its place;
     * a valid one is reused.
     */
    fun loadAd(tuId: String, isPreload: Boolean = false, reason: String = "", commonData: JSONObject? = null) {
        if (adSession?.isInvalid() == true) {
            adSession?.destroy()
            adSession = null
        }

        Log.d(ws.TAG, "AdsWaterfall.loadAd tuId=[$tuId] adUnitId=[$adUnitId] reason=[$reason]")

        if (adSession == null) {
            adSession = AdSession(adUnitId, adType, this)
            adSession!!.name = config?.name ?: ""
            adSession!!.tag = config?.tag ?: ""
        }

        // Written into the caller's JSONObject in place; nothing is added when commonData is null.
        commonData?.put("ad_load_failed_count", failedCount);

        adSession?.loadAd(mediationImp, tuId, isPreload, failedCount, commonData)
    }

    /**
     * When not ready this returns without calling the session or firing any callback.
     */
    fun showAd(tuId: String) {
        if (isReady()) {
            adSession?.showAd(tuId)
        }
    }

    /**
     * @return 此 AdsWaterfall 是否有准备好的广告可供显示。
     */
    fun isReady(): Boolean {
        return adSession?.isReady() == true
    }

    fun hideAdView(tuId: String) {
        adSession?.hideAdView(tuId)
    }

    /**
     * Clearing the session makes the next loadAd build a new one.
     */
    fun destroyAdView(tuId: String) {
        adSession?.destroyAdView(tuId)
        adSession = null
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        adSession?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        adSession?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        adSession?.stopAdViewAutoRefresh(tuId)
    }

    /**
     * 获取当前session的ecpm，不存在时为0
     */
    val ecpm: Double get() {
        return String.format(
            Locale.US,
            "%.6f",
            adSession?.getPrice()?.times(1000) ?: 0.0
        ).toDouble()
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        failedCount = 0

        listener.onAdLoaded(adInfo)
    }

    /**
     * The listener is told before the session is dropped, and the session is dropped only when the
     * AdInfo has a tuId.
     */
    override fun onAdLoadFailed(adInfo: AdInfo) {
        failedCount++

        listener.onAdLoadFailed(adInfo)

        adInfo.tuId?.let { destroyAdView(it) }
    }

    override fun onAdShown(adInfo: AdInfo) {
        listener.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        listener.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        listener.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        listener.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        listener.onAdRevenuePaid(adInfo)
    }

    companion object {
        const val PRELOAD_TYPE_INIT = "init"
        const val PRELOAD_TYPE_BACKUP = "backup"
        const val PRELOAD_TYPE_OPTIMIZE = "optimize"
        const val PRELOAD_TYPE_RETRY = "retry"
        const val PRELOAD_TYPE_AUTOFILL = "autofill"
    }
}
