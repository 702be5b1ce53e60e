/*
 * Runs one ad type's own waterfall mediation: a JSON config from ConfigManager is parsed once when
 * the object is built, a sub-config is picked by weight, and main and backup WSAdsWaterfall
 * objects are made, each bound to a per-waterfall config. Showing always goes to the ready
 * waterfall with the highest priority eCPM. Auto-fill starts only once both enableAutoFill and
 * onInitialized have been called, in either order. After that, every load, fail or close callback
 * posts a fill check to the main looper, which schedules delayed preloads or retries until
 * maxFillCount waterfalls are ready.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.IWaterfallManager
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class WSAdsWaterfallManager(private val context: Context, private val adType: ws.ADType) :
    IMediation, IWaterfallManager, InternalAdsListener {

    companion object {
        const val DEBUG = false
        /**
         * Lower bound for the fill target; maxFillCount starts here but becomes FILL_COUNT_MIN + 1
         * when a loaded sub-config has no max_fill_count.
         */
        const val FILL_COUNT_MIN = 2
        const val MAX_REQUEST_COUNT = 99

        private const val WATERFALL_NAME_MAIN = "main"
        private const val WATERFALL_NAME_BACKUP = "backup"
        private const val WS_MEDIATION_NAME = "WS"
        private const val WATERFALL_LIST_PREFIX = "waterfall_list_"

        private const val RETRY_MAX_COUNT = 10
        /**
         * Longest retry delay (300 s), used once failedCount reaches RETRY_MAX_COUNT or when no
         * retry list is configured.
         */
        private const val RETRY_MAX_COUNT_INTERVAL_MILLIS = 300L * 1000
        private const val PID_REQUEST_INTERVAL_MILLIS = 2000L
        private const val AUTO_FILL_DEFAULT_DELAY_MILLIS = 2000L
        /**
         * Spacing between the staggered optimize preloads of main waterfalls, multiplied by each
         * one's index.
         */
        private const val WATERFALL_DELAY_MILLIS = 5000L
        private const val BACKUP_WAIT_TIME_MILLIS_MIN = 1000L
        private const val OPTIMIZE_WAIT_TIME_MILLIS_MIN = 5000L
    }
    private var autoFillEnabled = false
    private var autoFillOptimizeEnabled = false
    private var quickLoadEnabled = false
    private var hasInitialized = false
    /**
     * Every delayed preload and fill check runs on the main looper, so the lists and maps below
     * are read and written on that thread.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Maps an ad unit id to the waterfall_id of its wf_config entry, which must equal a full
     * originWaterfallConfigMap key to be of use.
     */
    private val adUnitWaterfallMap = mutableMapOf<String, String>()
    /**
     * Keyed by the whole JSON key, prefix included (e.g. "waterfall_list_a"), not by the stripped
     * tag.
     */
    private val originWaterfallConfigMap = mutableMapOf<String, WSOriginWaterfallConfig>()
    private val mainAdWaterfallList: MutableList<WSAdsWaterfall> = mutableListOf()
    private val backupAdWaterfallList = mutableListOf<WSAdsWaterfall>()
    /**
     * Backup waterfalls come first and main ones after, so on an eCPM tie getWinnerWaterfall picks
     * a backup.
     */
    private val allAdWaterfallList = mutableListOf<WSAdsWaterfall>()
    private var maxFillCount = FILL_COUNT_MIN
    private var maxRequestCount = MAX_REQUEST_COUNT
    private var backupWaitTimeMillis = BACKUP_WAIT_TIME_MILLIS_MIN
    private var mainWaterfallRetryIntervalMillis: List<Long>? = null
    private var backupWaterfallRetryIntervalMillis: List<Long>? = null
    private var adsListener: InternalAdsListener? = null // 广告回调监听
    /**
     * System.nanoTime stamps of the last load per ad unit id, used to throttle
     * preloadWaterfallDelayed.
     */
    private var lastLoadAdTimeMap = mutableMapOf<String, Long>()
    internal var configTag: String = ""
    internal var subConfigTag: String = ""
    internal var configVersion: Int = 0
    fun setAdsListener(listener: InternalAdsListener) {
        adsListener = listener
    }

    init {
        initConfig()
    }

    /**
     * 开启自动填充，初始化完成后开始自动填充
     */
    internal fun enableAutoFill() {
        autoFillEnabled = true
        if (isInitialized()) {
            startAutoFill()
        }
    }

    /**
     * 开启主渠道优化填充
     */
    internal fun enableAutoFillOptimize() {
        autoFillOptimizeEnabled = true
    }

    /**
     * 当前渠道初始化完成
     */
    internal fun onInitialized() {
        hasInitialized = true
        if (autoFillEnabled) {
            startAutoFill()
        }
    }

    /**
     * 当前渠道是否初始化完成
     */
    private fun isInitialized(): Boolean {
        return hasInitialized
    }

    override fun createAd(
        adType: ws.ADType,
        adUnitId: String,
        activity: Activity,
        listener: InternalAdsListener
    ): WsAd? {
        // Returns null unless the unit id is mapped and its waterfall_id names a parsed config, so
        // the !! reads below cannot fail.
        if (!adUnitWaterfallMap.containsKey(adUnitId) || !originWaterfallConfigMap.containsKey(
                adUnitWaterfallMap[adUnitId]
            )
        ) {
            return null
        }
        val originWaterfallConfig = originWaterfallConfigMap[adUnitWaterfallMap[adUnitId]!!]!!
        // Only Interstitial and RewardVideo have an ad class here; every other type gets null.
        return when (adType) {
            ws.ADType.Interstitial -> WSInterstitialAd(originWaterfallConfig, activity, listener)
            ws.ADType.RewardVideo -> WSRewardedAd(originWaterfallConfig, activity, listener)
            else -> null
        }
    }

    fun initConfig() {
        // Once any waterfall exists, later calls do nothing. If parsing yields no waterfalls, a
        // later call parses again and overwrites the config map entries.
        if (!allAdWaterfallList.isEmpty()) return
        val json: String? = when (adType) {
            ws.ADType.Interstitial -> ConfigManager.getString("ws_ads_config_interstitial")
            ws.ADType.RewardVideo -> ConfigManager.getString("ws_ads_config")
            else -> {
                ""
            }
        }
        // 读原始广告渠道配置
        if(json.isNullOrBlank()) return
        // Malformed JSON is treated like a blank config: nothing loads and a later call reads again.
        val config = try { JSONObject(json) } catch (e: Exception) { return }
        // Only keys starting with "waterfall_list_" whose value is an array become configs. Every
        // one gets the fixed 2 s per-pid request interval.
        config.keys().forEach {
            if (!it.startsWith(WATERFALL_LIST_PREFIX)) {
                return@forEach
            }
            val waterfallList = config.optJSONArray(it) ?: return@forEach
            val waterfallTag = it.substring(WATERFALL_LIST_PREFIX.length)
            val waterfallConfig = WSOriginWaterfallConfig()
            waterfallConfig.initFromConfig(it, waterfallTag, adType, waterfallList)
            waterfallConfig.pidRequstIntervalMillis = PID_REQUEST_INTERVAL_MILLIS
            originWaterfallConfigMap[it] = waterfallConfig
        }
        // 读最终在用的广告渠道配置
        try {
            configTag = config.optString("tag", "")
            configVersion = config.optInt("version", 0)
            val configObj = pickAdsConfigFromSubList(config)
            configObj ?: return
            subConfigTag = configObj.optString("tag", "")
            loadAdsConfig(configObj)
            val params = JSONObject()
            try {
                params.put("ad_mediation_name", getName())
                params.put("ad_type", adType)
                params.put("ad_config_tag", configTag)
                params.put("ad_config_version", configVersion)
                params.put("ad_sub_config_tag", subConfigTag)
            } catch (e: Exception) {}
            val eventName = "ws_app_ad_config_init"
            ThinkingDataManager.trackInternalEvent(eventName, params)
        } catch (e: Exception) {
        }
    }

    /**
     * Chooses one entry of config_list, with odds proportional to its weight. A missing weight
     * counts as 1 and a negative one as 0. Example: weights [1, 3] give a total of 4. If r is 2.5,
     * the running sum is 1 and then 4, so the second entry is returned. If every weight is 0, r is
     * 0 and the first entry matches.
     */
    private fun pickAdsConfigFromSubList(adsConfig: JSONObject): JSONObject? {
        val configSubList = adsConfig.optJSONArray("config_list") ?: return null
        if (configSubList.length() == 0) {
            return null
        }
        val weightList = ArrayList<Double>()
        var weightTotal = 0.0
        for (i in 0 until configSubList.length()) {
            // Each entry is re-parsed from its string form. An entry that is not an object throws,
            // which initConfig catches.
            val subConfig = JSONObject(configSubList.optString(i))
            var weight = subConfig.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            weightList.add(weight)
            weightTotal += weight
        }
        val r = Random.nextDouble() * weightTotal
        weightTotal = 0.0
        // The second pass must clamp weights the same way as the first, or the running sum would
        // not reach r.
        for (i in 0 until configSubList.length()) {
            val subConfig = JSONObject(configSubList.optString(i))
            var weight = subConfig.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            weightTotal += weight
            if (r <= weightTotal) {
                return subConfig
            }
        }
        return null
    }

    private fun loadAdsConfig(configObj: JSONObject) {
        // Fields set here replace the defaults only when a sub-config was picked. Without one,
        // maxFillCount stays at FILL_COUNT_MIN.
        maxFillCount = configObj.optInt("max_fill_count", FILL_COUNT_MIN + 1)
        maxRequestCount = configObj.optInt("max_request_count", MAX_REQUEST_COUNT)
        mainWaterfallRetryIntervalMillis =
            loadIntervalFromJSONArray(configObj.optJSONArray("wf_retry_interval_sec_main"))
        backupWaterfallRetryIntervalMillis =
            loadIntervalFromJSONArray(configObj.optJSONArray("wf_retry_interval_sec_backup"))
        // Stores the top-level tag, not the sub-config tag, under a key that differs by ad type.
        if (adType == ws.ADType.RewardVideo) {
            Settings.edit().putString(Settings.ID.WS_ADS_CONFIG_TAG.toString(), configTag).apply()
        } else if (adType == ws.ADType.Interstitial) {
            Settings.edit()
                .putString(Settings.ID.WS_ADS_CONFIG_TAG_INTERSTITIAL.toString(), configTag).apply()
        }

        // 加载渠道列表
        val waterfallConfigMainList = configObj.optJSONArray("wf_config_main")
        if (waterfallConfigMainList != null) {
            for (i in 0 until waterfallConfigMainList.length()) {
                val adUnitInfo = waterfallConfigMainList.getJSONObject(i)
                val adUnitId = adUnitInfo.optString("ad_unit_id")
                val waterfallTag = adUnitInfo.optString("waterfall_id")
                val excludeBackup = adUnitInfo.optBoolean("exclude_backup", false)
                val extraValue = adUnitInfo.optString("extra_value", "")

                // The unit id is mapped even when its waterfall_id matches no parsed config; in
                // that case no waterfall is made, and createAd still returns null for it.
                adUnitWaterfallMap[adUnitId] = waterfallTag
                if (originWaterfallConfigMap.containsKey(waterfallTag)) {
                    if (extraValue.isNotEmpty()) {
                        // extra_value changes the shared origin config, so every unit pointing at
                        // the same waterfall_id sees the last value applied.
                        originWaterfallConfigMap[waterfallTag]?.updatePriorityPrice(extraValue)
                    }
                    val adWaterfallObj = WSAdsWaterfall(
                        this,
                        adType,
                        adUnitId,
                        WATERFALL_NAME_MAIN,
                        this
                    )
                    mainAdWaterfallList.add(adWaterfallObj)
                }
            }
        }
        val waterfallConfigBackupList = configObj.optJSONArray("wf_config_backup")
        if (waterfallConfigBackupList != null) {
            for (i in 0 until waterfallConfigBackupList.length()) {
                val adUnitInfo = waterfallConfigBackupList.getJSONObject(i)

                val adUnitId = adUnitInfo.optString("ad_unit_id")
                val waterfallTag = adUnitInfo.optString("waterfall_id")
                val extraValue = adUnitInfo.optString("extra_value", "")

                // A unit id listed in both lists keeps the backup entry's waterfall_id, because
                // this loop runs second.
                adUnitWaterfallMap[adUnitId] = waterfallTag
                if (originWaterfallConfigMap.containsKey(waterfallTag)) {
                    if (extraValue.isNotEmpty()) {
                        originWaterfallConfigMap[waterfallTag]?.updatePriorityPrice(extraValue)
                    }
                    val adWaterfallObj = WSAdsWaterfall(
                        this,
                        adType,
                        adUnitId,
                        WATERFALL_NAME_BACKUP,
                        this
                    )
                    backupAdWaterfallList.add(adWaterfallObj)
                }
            }
        }
        // Backup first, then main; getWinnerWaterfall's tie-break depends on this order.
        allAdWaterfallList.addAll(backupAdWaterfallList)
        allAdWaterfallList.addAll(mainAdWaterfallList)
    }

    /**
     * Converts seconds to milliseconds: [5, 30] becomes [5000, 30000]. A non-numeric entry reads
     * as 0. A missing or empty array gives defValue.
     */
    private fun loadIntervalFromJSONArray(
        array: JSONArray?,
        defValue: List<Long>? = null
    ): List<Long>? {
        if (array == null || array.length() == 0) return defValue
        val list = mutableListOf<Long>()
        for (i in 0 until array.length()) {
            list.add(array.optLong(i) * 1000)
        }
        return list
    }

    // =======================================================================
    // IMediation

    override fun getName(): String {
        return WS_MEDIATION_NAME
    }

    /**
     * Does nothing; readiness comes only from onInitialized.
     */
    override fun initialize(context: Context, listener: IMediation.InitializationListener) {
    }

    /**
     * 加载广告
     */
    override fun loadAd(adUnitId: String, tuId: String, adType: ws.ADType, isPreload: Boolean) {
        if (!isInitialized()) {
            return
        }
        if (!AppManager.isNetworkAvailable()) {
            return
        }
        mainAdWaterfallList.forEach {
            it.loadAd(tuId, isPreload)
        }
        // This stamp throttles later preloads only for a waterfall whose own adUnitId equals this
        // key.
        lastLoadAdTimeMap[adUnitId] = System.nanoTime()
    }

    /**
     * True when any waterfall, main or backup, holds an ad, whatever adUnitId is passed.
     */
    override fun isAdReady(adUnitId: String): Boolean {
        if (!isInitialized()) {
            return false
        }
        return getFillCount() > 0
    }

    override fun showAd(adUnitId: String, tuId: String) {
        if (!isInitialized()) {
            return
        }
        getWinnerWaterfall()?.showAd(tuId)
    }

    private fun getWinnerWaterfall(): WSAdsWaterfall? {
        // Ready waterfalls only. maxByOrNull returns the first of equal maxima and null when none
        // is ready, and showAd then does nothing.
        return allAdWaterfallList.filter { it.isReady() }.maxByOrNull { it.getPriorityEcpm() }
    }

    override fun dumpWaterfall() {
    }

    /**
     * 获取所有渠道的填充数
     */
    override fun getFillCount(): Int {
        return allAdWaterfallList.count { it.isReady() }
    }

    override fun getEcpm(): Double {
        return getWinnerWaterfall()?.getEcpm() ?: 0.0
    }

    /**
     * Returns 0.0 when nothing is ready, like getEcpm.
     */
    internal fun getPriorityEcpm(): Double {
        return getWinnerWaterfall()?.getPriorityEcpm() ?: 0.0
    }

    /**
     * 获取回落渠道的填充数
     */
    private fun getBackupFillCount(): Int {
        return backupAdWaterfallList.count { it.isReady() }
    }

    // =======================================================================
    // Callbacks

    override fun onAdLoaded(adInfo: AdInfo) {
        adsListener?.onAdLoaded(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        adsListener?.onAdLoadFailed(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        adsListener?.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        adsListener?.onAdShowFailed(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
    }

    override fun onAdClosed(adInfo: AdInfo) {
        adsListener?.onAdClosed(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdClicked(adInfo: AdInfo) {
        adsListener?.onAdClicked(adInfo)
    }

    override fun logAdShouldShow(tuId: String) {
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        adsListener?.onUserRewarded(adInfo)
    }

    // =======================================================================
    // Auto Fill

    /**
     * 设置ECPM范围
     */
    internal fun setEcpmRange(ecpmMin: Double, ecpmMax: Double) {
        // Only configs whose watefallName does not contain "backup" get the range, so backup
        // waterfalls keep their own prices.
        originWaterfallConfigMap.values.forEach {
            if (!it.watefallName.contains("backup")) {
                it.minPrice = ecpmMin
                it.maxPrice = ecpmMax
            }
        }
    }

    /**
     * 快启：找回落渠道提前加载广告
     */
    internal fun quickPreload() {
        // A one-shot flag: the first check that preloads anything clears it, so later calls to
        // checkAndTryQuickLoad return early until quickPreload is called again.
        quickLoadEnabled = true
        checkAndTryQuickLoad()
    }

    private fun checkAndTryQuickLoad() {
        if (!quickLoadEnabled) {
            return
        }
        // 预加载：遍历回落渠道
        backupAdWaterfallList.forEach {
            if (!adUnitWaterfallMap.containsKey(it.adUnitId) || !originWaterfallConfigMap.containsKey(
                    adUnitWaterfallMap[it.adUnitId]!!
                )
            ) {
                return@forEach
            }
            // 如果没触发过初始化，判断下参数是否缺省，缺省的话就不用加载
            if (!hasInitialized) {
                val platformAppId = originWaterfallConfigMap[adUnitWaterfallMap[it.adUnitId]!!]?.platformAppId
                if (null == platformAppId || platformAppId.isNullOrEmpty()) {
                    return@forEach
                }
            }

            doQuickPreload(it, "quick_load")
        }
    }

    private fun doQuickPreload(
        waterfall: WSAdsWaterfall,
        preloadReason: String
    ) {
        // Unlike preloadWaterfallDelayed, this runs at once, with no fill-count or time throttle
        // check.
        waterfall.loadAd(
            makeTuByPreloadReason(waterfall.tag, waterfall.adType, preloadReason), true, preloadReason, JSONObject()
        )
        quickLoadEnabled = false
    }

    /**
     * 开启预填充，检查所有渠道的填充情况
     */
    internal fun startAutoFill() {
        if (!autoFillEnabled) {
            return
        }
        // Re-run here because checkAndTryQuickLoad skips backups without a platformAppId while not
        // initialized.
        if (hasInitialized) {
            checkAndTryQuickLoad()
        }
        checkAdLoadedStatus()
    }

    /**
     * 检查广告填充情况，如果需要预加载，走预加载流程
     */
    private fun checkAdLoadedStatus() {
        if (!AppManager.isNetworkAvailable()) {
            return
        }
        if (allAdWaterfallList.isEmpty()) {
            return
        }
        // Example: with maxFillCount 3 and three waterfalls ready, no preload is scheduled until a
        // show or close frees a slot.
        if (getFillCount() >= maxFillCount) {
            return
        }

        checkAndTryBackupWaterfall()
        checkAndTryOptimizeWaterfall()
    }

    /**
     * 检查并尝试预加载回落渠道
     */
    private fun checkAndTryBackupWaterfall(): Boolean {
        // 如果回落已经全填充了 就不发起自动填充
        if (getBackupFillCount() >= backupAdWaterfallList.size) {
            return false
        }
        var hasTryBackup = false
        backupAdWaterfallList.forEach {
            // 该回落渠道没有广告时才需要预加载填充
            if (!it.isReady()) {
                autofillWaterfall(it)
                hasTryBackup = true
            }
        }
        return hasTryBackup
    }

    /**
     * 检查并尝试优化填充主渠道
     */
    private fun checkAndTryOptimizeWaterfall() {
        // Each call posts new delayed runnables for every waterfall that is not ready. Repeats are
        // thinned only by the fill and time checks in preloadWaterfallDelayed.
        if (mainAdWaterfallList.isEmpty()) return
        if (!autoFillOptimizeEnabled) return
        if (getFillCount() >= maxFillCount) {
            return
        }
        // 使用主线程时序为每个渠道分配独立的延迟时间
        repeat(mainAdWaterfallList.size) {
            val waterfall = mainAdWaterfallList[it]
            // 该主渠道没有广告时才需要预加载填充
            if (!waterfall.isReady()) {
                // Index i waits i × 5 s and then the autofill delay. With no failures, the third
                // main waterfall loads after 10 s + 2 s = 12 s.
                mainHandler.postDelayed({
                    autofillWaterfall(waterfall)
                }, WATERFALL_DELAY_MILLIS * it)
            }
        }
    }

    private fun autofillWaterfall(waterfall: WSAdsWaterfall) {
        // A waterfall that has failed before waits for its retry delay; a fresh one waits the
        // default 2 s.
        if (waterfall.failedCount > 0) {
            preloadWaterfallDelayed(
                waterfall,
                "retry",
                getRetryInterval(waterfall)
            )
        } else {
            preloadWaterfallDelayed(waterfall, "autofill", AUTO_FILL_DEFAULT_DELAY_MILLIS)
        }
    }

    private fun getRetryInterval(waterfall: WSAdsWaterfall): Long {
        // A backup waterfall with no backup list falls back to the main list. If neither list is
        // set, the 300 s maximum is used.
        val retryIntervalMillis = when (waterfall.tag) {
            WATERFALL_NAME_MAIN -> {
                mainWaterfallRetryIntervalMillis
            }

            WATERFALL_NAME_BACKUP -> {
                backupWaterfallRetryIntervalMillis
            }

            else -> {
                mainWaterfallRetryIntervalMillis
            }
        } ?: mainWaterfallRetryIntervalMillis ?: return RETRY_MAX_COUNT_INTERVAL_MILLIS

        // Example with the list [5000, 30000, 60000]: failedCount 1 gives 5000, 2 gives 30000, 5
        // is clamped to 60000, and 10 or more gives max(300000, 60000) = 300000.
        return if (waterfall.failedCount >= RETRY_MAX_COUNT) {
            // 失败次数超过最大次数，按最大延迟时间来
            max(RETRY_MAX_COUNT_INTERVAL_MILLIS, retryIntervalMillis.last())
        } else {
            retryIntervalMillis[min(
                max(0, waterfall.failedCount - 1),
                retryIntervalMillis.size - 1
            )]
        }
    }

    /**
     * 延时给渠道发预加载请求
     */
    private fun preloadWaterfallDelayed(
        waterfall: WSAdsWaterfall,
        preloadReason: String,
        delayMillis: Long = 0L
    ) {
        mainHandler.postDelayed({
            // The fill state is checked again when the runnable fires, since other waterfalls may
            // have filled during the delay.
            if (getFillCount() >= maxFillCount) {
                return@postDelayed
            }
            val lastLoadNanoSecond = lastLoadAdTimeMap[waterfall.adUnitId] ?: 0L // 这是单次预加载的频控
            // delayMillis is converted to nanoseconds. Example: with a 2000 ms delay, a load on
            // this unit less than 2,000,000,000 ns ago cancels the request. A unit that has never
            // loaded uses 0 as its last time.
            if (System.nanoTime() - lastLoadNanoSecond < delayMillis * 1000 * 1000) {
                return@postDelayed
            }
            waterfall.loadAd(
                makeTuByPreloadReason(waterfall.tag, waterfall.adType, preloadReason),
                true,
                preloadReason,
                JSONObject()
            )
            lastLoadAdTimeMap[waterfall.adUnitId] = System.nanoTime()
        }, delayMillis)
    }

    /**
     * Builds the preload tuId from the tag, the reason and the first character of
     * adType.toString(). Example: tag "main", reason "retry" and a type printing as "RewardVideo"
     * give "tu_preload_main_retry_R". A null tag leaves that part empty.
     */
    private fun makeTuByPreloadReason(
        waterfallTag: String?,
        adType: ws.ADType,
        reason: String
    ) = "tu_preload_${waterfallTag ?: ""}_${reason}_${adType.toString().let { if (it.isNotEmpty()) it[0] else "" }}"

}
