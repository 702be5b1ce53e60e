/*
 * Manages several ad waterfalls for one ad type, rewarded video or interstitial, and decides which
 * one to load and which one to show. The constructor reads a JSON config, or a weighted sub-config
 * picked from it, and builds one AdsWaterfall per ad unit. updateMainWaterfall then assigns the
 * benchmark, main and backup roles from a stored first-fill ecpm and the average of recently
 * stored ecpms. Each waterfall reports back through this class as its listener. Load, load-fail
 * and close callbacks post checkAdLoadedStatus, which schedules autofill, retries, backup loads,
 * downgrades and optimize preloads through delayed main-looper posts. Auto filling starts only
 * after both enableAutoFill and onInitialized have run, in either order, and showing picks the
 * ready waterfall with the highest ecpm.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.bribetec.wssdk.ws
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ad waterfall manager
 */
internal class AdsWaterfallManager(private val context: Context, private val mediationImp: IMediation,
                          private val adType: ws.ADType) : IWaterfallManager, InternalAdsListener {
    companion object {
        private const val DEBUG = false
        /**
         * Only these two types read a waterfall config; for any other type initConfig returns true
         * without building waterfalls.
         */
        private val AVAILABLE_AD_TYPE_LIST = listOf(ws.ADType.RewardVideo, ws.ADType.Interstitial)

        private const val OPTIMIZE_DELAY_MILLIS_MIN = 10 * 1000L
        private const val BACKUP_WAIT_TIME_MILLIS_MIN = 1 * 1000L
        private const val BACKUP_WAIT_FAIL_COUNT_MIN = 3
        private const val LOAD_DELAY_MILLIS_PRELOAD_ALL = 5 * 1000L
        private const val AUTO_FILL_DEFAULT_DELAY_MILLIS = 2 * 1000L

        /**
         * getRetryInterval indexes this list by failed count minus one. For example, a third
         * failure uses index 2, which is 120 s, and every failure from the fourth up to the ninth
         * uses the last entry, 300 s.
         */
        private val WF_RETRY_INTERVAL_MILLIS_LIST = listOf(
            60 * 1000L, 60 * 1000L, 60 * 2 * 1000L, 60 * 5 * 1000L,
        )
        /**
         * Optimize preloads start only while the winner ecpm is at most userValue times this
         * factor.
         */
        private const val OPTIMIZE_ECPM_THRESHOLD = 0.7

        private const val MAIN_WATERFALL_INDEX_DEFAULT = 1

        /**
         * From this many failures on, getRetryInterval waits at least
         * RETRY_MAX_COUNT_INTERVAL_MILLIS, or longer if the list's last entry is larger.
         */
        private const val RETRY_MAX_COUNT = 10
        private const val RETRY_MAX_COUNT_INTERVAL_MILLIS = 5 * 60 * 1000L

        /**
         * Floor for maxFillCount, so the optimize step never stops below two filled waterfalls.
         */
        const val FILL_COUNT_MIN = 2
        /**
         * Default failed-load count that triggers a downgrade of the main waterfall; a negative
         * configured value also falls back to this.
         */
        private const val MAIN_DOWNGRADE_FAIL_COUNT_MAX = 10

        const val USER_VALUE_RECENT_ECPM_COUNT = 10
    }

    /**
     * Order matters: positions in this list are the indices stored as curMainWaterfallIndex, the
     * next entry is the downgrade target, and neighbours are the optimize candidates in auto-group
     * mode.
     */
    private val adWaterfallConfigList = mutableListOf<AdsWaterfall.AdsWaterfallConfig>()
    /**
     * Keyed by ad unit id and never cleared here. loadAd can add waterfalls that have no entry in
     * adWaterfallConfigList, and these still count for the winner and the fill count.
     */
    private val adWaterfallMap = HashMap<String, AdsWaterfall>()
    /**
     * Optimize ad unit ids exactly as configured; rewardOptimizeAdUnitIdList is rebuilt from it by
     * updateMainWaterfall.
     */
    private val originRewardOptimizeAdUnitIdList = mutableListOf<String>()
    private val rewardOptimizeAdUnitIdList = mutableListOf<String>()

    /**
     * Roles are rebuilt by updateMainWaterfall; main and backup stay null while no first-fill ecpm
     * is stored, so only benchmark is used in that phase.
     */
    private var benchmarkWaterfall: AdsWaterfall? = null
    private var mainWaterfall: AdsWaterfall? = null
    /**
     * Snapshot of the main waterfall chosen by updateMainWaterfall; changeMainWaterfall does not
     * update it, so preload analytics report the main waterfall as first chosen.
     */
    private var originMainWaterfall: AdsWaterfall? = null
    private var backupWaterfall: AdsWaterfall? = null
    /**
     * Set when an optimize preload is scheduled; checkAdLoadedStatus promotes it to main once it
     * is ready.
     */
    private var optimizeWaterfall: AdsWaterfall? = null

    private var adsListener: InternalAdsListener? = null
    private var hasInitialized: Boolean = false
    private var autoFillEnabled = false

    internal var configVersion: Int = 0
    internal var configTag: String = ""
    internal var subConfigTag: String = ""

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Zero means some waterfall is filled. Any other value is the time when the current no-fill
     * period began; it starts at construction time.
     */
    private var noAdFillTimeNanos = System.nanoTime()
    /**
     * Round-robin cursor into rewardOptimizeAdUnitIdList, wrapped to 0 by
     * checkAndTryOptimizeWaterfall when it runs past the end.
     */
    private var curOptimizeIndex = 0
    /**
     * Position in adWaterfallConfigList of the preferred main waterfall; it is read from Settings
     * and written back by changeMainWaterfall.
     */
    private var curMainWaterfallIndex = 0
    /**
     * Average of the recently stored fill ecpms; it changes only when a positive average is read.
     */
    private var userValue = 0.0

    // config start
    private var waterfallRetryIntervalMillis: List<Long> = WF_RETRY_INTERVAL_MILLIS_LIST
    private var mainWaterfallRetryIntervalMillis: List<Long>? = null
    private var backupWaterfallRetryIntervalMillis: List<Long>? = null
    private var optimizeWaterfallRetryIntervalMillis: List<Long>? = null

    private var optimizeThreshold: Double = OPTIMIZE_ECPM_THRESHOLD
    /**
     * The configured second values are converted to milliseconds and raised to these floors in
     * loadAdsConfig.
     */
    private var optimizeDelayMillis: Long = OPTIMIZE_DELAY_MILLIS_MIN
    private var backupWaitTimeMillis: Long = BACKUP_WAIT_TIME_MILLIS_MIN
    private var backupWaitFailCount: Int = BACKUP_WAIT_FAIL_COUNT_MIN
    private var backupFirst = false

    private var optimizeAutoGroup: Boolean = false
    private var maxFillCount: Int = FILL_COUNT_MIN
    private var mainDowngradeFailCount: Int = MAIN_DOWNGRADE_FAIL_COUNT_MAX
    // config end

    private val lastShouldShowNanoTimeMap = LinkedHashMap<String, Long>()

    /**
     * preloadWaterfallDelayed skips a delayed load when any load happened within its delay, so
     * this timestamp also throttles scheduled preloads.
     */
    private var lastLoadAdTime = System.nanoTime()

    /**
     * Stay empty for ad types other than rewarded video and interstitial.
     */
    private var settingsKeyEcpmList = ""
    private var settingsKeyFirstEcpm = ""

    /**
     * The settings keys must be set before updateUserValue, which reads the stored ecpm list
     * through them, and userValue must be known before initConfig picks the main waterfall.
     */
    init {
        if (adType == ws.ADType.RewardVideo) {
            settingsKeyEcpmList = Settings.ID.ADS_REWARD_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString()
        } else if (adType == ws.ADType.Interstitial) {
            settingsKeyEcpmList = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()
        }

        updateUserValue()

        initConfig()
    }

    /**
     * A stored list that is missing, empty or unparsable gives 0.0 or NaN, and neither passes the
     * check below, so the previous userValue is kept.
     */
    private fun updateUserValue() {
        val value = getUserValue()
        if (value > 0) {
            userValue = value
        }
    }

    /**
     * Averages the stored JSON array of ecpms. For example, [1.0, 2.0, 3.0] gives 2.0. An
     * unparsable string is erased from Settings so it is not parsed again.
     */
    private fun getUserValue(): Double {
        val recentEcpmListString = Settings.getString(settingsKeyEcpmList, "")
        if (recentEcpmListString.isBlank()) {
            return 0.0
        }
        try {
            val recentEcpmList = JSONArray(recentEcpmListString)
            var sumValue = 0.0
            repeat(recentEcpmList.length()) {
                sumValue += recentEcpmList.optDouble(it)
            }
            return sumValue / recentEcpmList.length()
        } catch (e: Exception) {
            Settings.edit().putString(settingsKeyEcpmList, "").apply()
        }
        return 0.0
    }

    /**
     * Returns true once waterfalls are built or a tag is read, and also for unsupported types, so
     * repeated calls are cheap. It returns false when there is no config string or the config is
     * disabled, and the caller may retry later.
     */
    fun initConfig(): Boolean {
        if (adWaterfallConfigList.isNotEmpty()) {
            return true
        }
        if (configTag.isNotEmpty()) {
            return true
        }

        if (AVAILABLE_AD_TYPE_LIST.contains(adType).not()) {
            return true
        }

        val adsConfigStr = when (adType) {
            ws.ADType.RewardVideo -> ConfigManager.getString("ads_config")
            ws.ADType.Interstitial -> ConfigManager.getString("ads_config_interstitial")
            else -> ""
        }
        if (adsConfigStr.isNullOrBlank()) {
            return false
        }
        try {
            val adsConfig = JSONObject(adsConfigStr)
            // Tag and version are read before the enable check, so a disabled config with a
            // non-empty tag makes later calls return true without reading it again.
            configTag = adsConfig.optString("tag", "")
            configVersion = adsConfig.optInt("version", 0)

            val enable = adsConfig.optBoolean("enable", true)
            if (!enable) {
                Log.d(ws.TAG, "AdsWaterfallManager.init enable=[$enable]")
                return false
            }

            // A picked sub-config replaces the whole top-level config for loading, but configTag
            // and configVersion keep the top-level values.
            val subAdsConfig = pickAdsConfigFromSubList(adsConfig)
            if (subAdsConfig != null) {
                subConfigTag = subAdsConfig.optString("tag", "")
                loadAdsConfig(subAdsConfig)
            } else {
                loadAdsConfig(adsConfig)
            }

            // Reports which config and sub-config this install uses; the mediation name is a fixed
            // string.
            var ext = JSONObject()
            try {
                ext.put("ad_mediation_name", "MAX")
                ext.put("ad_type", adType)
                ext.put("ad_config_tag", configTag)
                ext.put("ad_config_version", configVersion)
                ext.put("ad_sub_config_tag", subConfigTag)
            } catch (e: Exception) {
                Log.e(ws.TAG, "AdsManager.commonData e=[$e]")
            }
            ThinkingDataManager.trackInternalEvent(
                "ws_app_ad_config_init",
                ext
            )
        } catch (e: Exception) {
            // A malformed entry leaves the config unread, so a later call reads it again.
            Log.e(ws.TAG, "AdsWaterfallManager.initConfig e=[$e]")
            configTag = ""
            adWaterfallConfigList.clear()
        }
        // After a parse error, or if no waterfall was added, this call returns early.
        updateMainWaterfall()
        return true
    }

    /**
     * Weighted random pick: a cumulative weight walk against a draw in [0, total). For example,
     * weights [1, 3] give a total of 4; a draw up to 1 returns the first entry, so about one time
     * in four, and any higher draw returns the second. Negative weights count as 0, and if all
     * weights are 0 the draw is 0 and the first entry is returned.
     */
    private fun pickAdsConfigFromSubList(adsConfig: JSONObject): JSONObject? {
        val subConfigList: JSONArray = adsConfig.optJSONArray("sub_config_list") ?: return null

        if (subConfigList.length() == 0) {
            return null
        }

        val weightList = mutableListOf<Double>()
        var sumWeight = 0.0
        repeat(subConfigList.length()) {
            // A non-object entry makes JSONObject throw. initConfig's catch logs it, and the
            // config is read again on a later call.
            val subAdsConfig = JSONObject(subConfigList.optString(it))
            var weight = subAdsConfig.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            weightList.add(weight)
            sumWeight += weight
        }

        val randomValue = Random.nextDouble() * sumWeight

        sumWeight = 0.0
        // The weights are recomputed in the same order, so the running sum matches the first pass
        // exactly.
        repeat(subConfigList.length()) {
            val subAdsConfig = JSONObject(subConfigList.optString(it))
            var weight = subAdsConfig.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            sumWeight += weight
            if (randomValue <= sumWeight) {
                return subAdsConfig
            }
        }

        return null
    }

    /**
     * Applies one config object: main index, tuning values with their floors, retry lists, and
     * then the waterfalls in order, with wf_reward_config entries first and optimize ids appended
     * after them.
     */
    private fun loadAdsConfig(adsConfig: JSONObject) {
        if (adType == ws.ADType.RewardVideo) {
            // userdefault first, then json config, last default = 1
            curMainWaterfallIndex = Settings.getInt(
                Settings.ID.ADS_REWARD_MAIN_WATERFALL_INDEX.toString(),
                adsConfig.optInt("default_main_waterfall_index", MAIN_WATERFALL_INDEX_DEFAULT))
        } else if (adType == ws.ADType.Interstitial) {
            // userdefault first, then json config, last default = 1
            curMainWaterfallIndex = Settings.getInt(
                Settings.ID.ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX.toString(),
                adsConfig.optInt("default_main_waterfall_index", MAIN_WATERFALL_INDEX_DEFAULT))
        }

        // Floors: a config optimize_delay_sec of 5 gives 5000 ms, which max raises to 10000 ms; a
        // missing key reads as 0 and also lands on the floor.
        optimizeThreshold = adsConfig.optDouble("optimize_threshold", OPTIMIZE_ECPM_THRESHOLD)
        optimizeDelayMillis = max(OPTIMIZE_DELAY_MILLIS_MIN,
            (adsConfig.optDouble("optimize_delay_sec", 0.0) * 1000L).toLong())
        backupWaitTimeMillis = max(BACKUP_WAIT_TIME_MILLIS_MIN,
            (adsConfig.optDouble("backup_wait_time_sec", 0.0) * 1000L).toLong())
        backupWaitFailCount = max(BACKUP_WAIT_FAIL_COUNT_MIN,
            adsConfig.optInt("backup_wait_fail_count", 0))
        backupFirst = adsConfig.optBoolean("backup_first", false)
        optimizeAutoGroup = adsConfig.optBoolean("optimize_auto_group", false)
        maxFillCount = max(FILL_COUNT_MIN, adsConfig.optInt("max_fill_count", 0))
        // A value of 0 is kept, and since a failed count is never negative, auto-group mode then
        // tries a downgrade on every status check.
        mainDowngradeFailCount = adsConfig.optInt("main_downgrade_fail_count", MAIN_DOWNGRADE_FAIL_COUNT_MAX)
        if (mainDowngradeFailCount < 0) {
            mainDowngradeFailCount = MAIN_DOWNGRADE_FAIL_COUNT_MAX
        }

        // Stores the top-level configTag per ad type, not subConfigTag.
        if (adType == ws.ADType.RewardVideo) {
            Settings.edit().putString(Settings.ID.ADS_CONFIG_TAG.toString(),
                configTag)
                .apply()
        } else if (adType == ws.ADType.Interstitial) {
            Settings.edit().putString(Settings.ID.ADS_CONFIG_TAG_INTERSTITIAL.toString(),
                configTag)
                .apply()
        }

        var jsonArray: JSONArray?
        jsonArray = adsConfig.optJSONArray("wf_retry_interval_sec")
        // An absent or empty array gives null: the general list then falls back to the default,
        // and the per-tag lists stay null.
        waterfallRetryIntervalMillis = loadIntervalFromJSONArray(jsonArray)
            ?: WF_RETRY_INTERVAL_MILLIS_LIST
        jsonArray = adsConfig.optJSONArray("wf_retry_interval_sec_main")
        mainWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(jsonArray)
        jsonArray = adsConfig.optJSONArray("wf_retry_interval_sec_backup")
        backupWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(jsonArray)
        jsonArray = adsConfig.optJSONArray("wf_retry_interval_sec_optimize")
        optimizeWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(jsonArray)

        // Each entry becomes a waterfall. user_value is [min, max), with missing elements read as
        // 0 and Double.MAX_VALUE. Entries with an empty ad unit id are skipped, so they take no
        // index in adWaterfallConfigList.
        jsonArray = adsConfig.optJSONArray("wf_reward_config")
        jsonArray?.let {
            repeat(jsonArray.length()) { idx ->
                val adConfig = JSONObject(jsonArray!!.optString(idx))

                val waterfallConfig = AdsWaterfall.AdsWaterfallConfig()
                waterfallConfig.adType = adType
                waterfallConfig.adUnitId = adConfig.optString("ad_unit_id")
                waterfallConfig.name = adConfig.optString("name")
                val userValueJsonArray = adConfig.optJSONArray("user_value")
                if (userValueJsonArray != null) {
                    waterfallConfig.ecpmMin = userValueJsonArray.optDouble(0, 0.0)
                    waterfallConfig.ecpmMax = userValueJsonArray.optDouble(1, Double.MAX_VALUE)
                }
                waterfallConfig.benchmark = adConfig.optBoolean("benchmark")

                if (waterfallConfig.adUnitId.isEmpty()) {
                    Log.w(ws.TAG, "AdsWaterfallManager.init.error adUnitId is empty")
                } else {
                    addWaterfallByConfig(waterfallConfig)
                }
            }
        }

        // Each non-blank id becomes a waterfall tagged optimize, named opt_N with N being its
        // 1-based position in the JSON array. The id is also appended to adWaterfallConfigList,
        // after the wf_reward_config entries.
        jsonArray = adsConfig.optJSONArray("wf_reward_optimize_list")
        jsonArray?.let {
            repeat(jsonArray.length()) {
                val adUnitId = jsonArray!!.optString(it)
                if (adUnitId.isBlank()) {
                    return@repeat
                }

                originRewardOptimizeAdUnitIdList.add(adUnitId)

                val config = AdsWaterfall.AdsWaterfallConfig()
                config.adType = adType
                config.adUnitId = adUnitId
                config.name = "opt_${it+1}"
                config.tag = "optimize"
                addWaterfallByConfig(config)
            }
        }
    }

    /**
     * Converts seconds to milliseconds; for example [30, 60] gives [30000, 60000]. A non-numeric
     * entry reads as 0.
     */
    private fun loadIntervalFromJSONArray(array: JSONArray?,
        defValue: List<Long>? = null): List<Long>? {
        array ?: return defValue

        val intervalList = mutableListOf<Long>()
        repeat(array.length()) {
            intervalList.add(array.optLong(it) * 1000L)
        }
        // An empty array counts as absent, so getRetryInterval always gets a non-empty list.
        return intervalList.ifEmpty { defValue }
    }

    /**
     * Passing this as the listener routes every waterfall callback through this class before it
     * reaches adsListener.
     */
    private fun addWaterfallByConfig(config: AdsWaterfall.AdsWaterfallConfig) {
        val waterfall = AdsWaterfall(mediationImp, config.adType, config.adUnitId, this)
        waterfall.config = config
        adWaterfallMap[config.adUnitId] = waterfall
        adWaterfallConfigList.add(config)
    }

    fun setAdsListener(listener: InternalAdsListener) {
        adsListener = listener
    }

    /**
     * start auto fill
     */
    internal fun enableAutoFill() {
        autoFillEnabled = true
        if (isInitialized()) {
            startAutoFill()
        }
    }

    internal fun onInitialized() {
        Log.i(ws.TAG, "AdsWaterfallManager.mediation.initialize OK")
        hasInitialized = true
        if (autoFillEnabled) {
            startAutoFill()
        }
    }

    private fun isInitialized(): Boolean {
        return hasInitialized
    }


    /**
     * The waterfall actually loaded may belong to another ad unit than adUnitId; see
     * getWaterfallToLoad. The adType parameter shadows the class field and is used only when a new
     * waterfall must be created.
     */
    override fun loadAd(adUnitId: String, tuId: String, adType: ws.ADType, isPreload: Boolean) {
        if (!isInitialized()) {
            return
        }
        if (AppManager.isNetworkAvailable().not()) {
            Log.d(ws.TAG, "AdsWaterfallManager.loadAd.skip network unavailable")
            return
        }

        var waterfall = getWaterfallToLoad(adUnitId)
        if (waterfall == null) {
            waterfall = AdsWaterfall(mediationImp, adType, adUnitId, this)
            adWaterfallMap[adUnitId] = waterfall
        }
        Log.d(ws.TAG, "AdsWaterfallManager.loadAd tuId=[$tuId] adUnitId=[$adUnitId]"
            + " adType=[$adType] preload=[$isPreload] waterfall=[$waterfall]")
        waterfall.loadAd(tuId, isPreload)
        // Updating this cancels any delayed preload whose delay has not yet passed since this
        // load.
        lastLoadAdTime = System.nanoTime()
    }

    /**
     * adUnitId is ignored: true when any waterfall, of any role, is ready.
     */
    override fun isAdReady(adUnitId: String): Boolean {
        if (!isInitialized()) {
            return false
        }

        return getWinnerWaterfall()?.isReady() ?: false
    }

    /**
     * Shows the highest-ecpm ready waterfall whatever adUnitId is; the id appears only in the log.
     */
    override fun showAd(adUnitId: String, tuId: String) {
        if (!isInitialized()) {
            return
        }

        Log.d(ws.TAG, "AdsWaterfallManager.showAd tuId=[$tuId] adUnitId=[${adUnitId}]"
            + " name=[${getWinnerWaterfall()?.config?.name}]"
            + " ecpm=[${getWinnerWaterfall()?.ecpm}]")

        getWinnerWaterfall()?.showAd(tuId)
    }

    /**
     * Reports the seconds since the previous call for this tuId and the length of the current
     * no-fill period, which is -1 when filled. The first call for a tuId measures from 0, so its
     * interval is the raw nanoTime in seconds.
     */
    override fun logAdShouldShow(tuId: String) {
        val lastShouldShowNanoTime = lastShouldShowNanoTimeMap[tuId] ?: 0L
        // Integer division first truncates to milliseconds and then converts to seconds; for
        // example 2,500,000,000 ns gives 2500 ms, which is 2.5.
        val intervalSeconds: Double =
            (System.nanoTime() - lastShouldShowNanoTime) / 1000000 / 1000.0
        lastShouldShowNanoTimeMap[tuId] = System.nanoTime()

        val noFillIntervalSeconds: Double =
            if (noAdFillTimeNanos == 0L) -1.0
                else (System.nanoTime() - noAdFillTimeNanos) / 1000000 / 1000.0

        val data = JSONObject()
        data.put("ad_tu_id", tuId)
        data.put("ad_event_interval", intervalSeconds)
        data.put("ad_fill_count", getFillCount())
        data.put("ad_no_fill_interval", noFillIntervalSeconds)
        data.put("ad_type", adType)
        ThinkingDataManager.trackInternalEvent(
            "ws_app_ad_should_show", data)

        // While nothing is filled, a show request also triggers a fresh status check, which can
        // schedule loads.
        if (noFillIntervalSeconds > 0) {
            checkAdLoadedStatus()
        }
    }

    fun hideAdView(tuId: String) {
        getWinnerWaterfall()?.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        getWinnerWaterfall()?.destroyAdView(tuId)
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        getWinnerWaterfall()?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        getWinnerWaterfall()?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        getWinnerWaterfall()?.stopAdViewAutoRefresh(tuId)
    }

    /**
     * Picks the waterfall to load in this order: the current ready winner, then benchmark while no
     * first-fill ecpm is stored, then backup or main depending on backupFirst, and finally the
     * waterfall registered for adUnitId.
     */
    private fun getWaterfallToLoad(adUnitId: String): AdsWaterfall? {
        val winnerWaterfall = getWinnerWaterfall()
        if (winnerWaterfall?.isReady() == true) {
            return winnerWaterfall
        }
        return if (shouldSetBenchmark()) {
            benchmarkWaterfall
        } else {
            if (backupFirst) {
                // With backupFirst, backup loads until it is ready, then main. If the chosen
                // waterfall is null, as when no waterfall config loaded, the ad unit's own
                // waterfall is used.
                if (backupWaterfall?.isReady() != true) {
                    backupWaterfall
                } else {
                    mainWaterfall
                }
            } else {
                mainWaterfall
            }
        } ?: getWaterfallByAdUnitId(adUnitId)
    }

    /**
     * Highest ecpm among ready waterfalls; ties go to whichever comes first in the map's iteration
     * order. Returns null when none is ready.
     */
    private fun getWinnerWaterfall(): AdsWaterfall? {
        var readyWaterfallMap = mutableMapOf<String, AdsWaterfall>()
        adWaterfallMap.forEach {
            if (it.value.isReady()) {
                readyWaterfallMap[it.key] = it.value
            }
        }

        var winnerEntry = readyWaterfallMap.maxByOrNull { it.value.ecpm }

        return winnerEntry?.value
    }

    /**
     * Get the total number of successfully filled ads
     */
    override fun getFillCount(): Int {
        var count = 0
        if (adWaterfallMap.isNotEmpty()) {
            adWaterfallMap.forEach {
                if (it.value.isReady()) {
                    count++
                }
            }
        }
        return count
    }

    override fun getEcpm(): Double {
        return getWinnerWaterfall()?.ecpm ?: 0.0
    }

    internal val backupEcpm: Double get() {
        return backupWaterfall?.ecpm ?: 0.0
    }

    // ------------
    internal fun startAutoFill() {
        if (!autoFillEnabled) {
            return
        }

        if (shouldSetBenchmark()) {
            benchmarkWaterfall?.let {
                preloadWaterfallDelayed(it, "init",
                    LOAD_DELAY_MILLIS_PRELOAD_ALL)
            }
        } else {
            mainWaterfall?.let {
                if (backupFirst == false) {
                    preloadWaterfallDelayed(it, "init",
                        LOAD_DELAY_MILLIS_PRELOAD_ALL)
                }
            }
        }
        mainHandler.postDelayed({
            checkAdLoadedStatus()
        }, backupWaitTimeMillis)
    }

    /**
     * @return true while no first fill ecpm is stored, so the benchmark waterfall is used
     */
    private fun shouldSetBenchmark(): Boolean {
        return Settings.getFloat(settingsKeyFirstEcpm, -1f) <= 0
    }

    /**
     * Walks the configs in order, skipping those tagged other. The first benchmark flag picks
     * benchmark. Once a first ecpm is stored, main is the first entry whose [ecpmMin, ecpmMax)
     * holds userValue or whose counted position equals curMainWaterfallIndex, and backup is the
     * next counted entry after main. Example: userValue 2.0 with entries A [0,1), B [1,3) and C
     * flagged as benchmark gives B as main and C as both benchmark and backup.
     */
    private fun updateMainWaterfall() {
        if (adWaterfallConfigList.size == 0) {
            return
        }
        benchmarkWaterfall = null
        mainWaterfall = null
        backupWaterfall = null

        val isDefaultStatus = shouldSetBenchmark()
        // Counts only the entries that are not skipped as other.
        var configIdx = 0
        adWaterfallConfigList.forEach {
            val waterfall = adWaterfallMap[it.adUnitId]
            if (waterfall?.config?.tag == "other") {
                return@forEach
            }

            if (benchmarkWaterfall == null && it.benchmark) {
                benchmarkWaterfall = waterfall
                waterfall?.config?.tag = "benchmark"
            }

            // Main waterfall: the first config whose ecpm range holds the user value, or the saved index
            if (!isDefaultStatus && mainWaterfall == null
                && (userValue >= it.ecpmMin && userValue < it.ecpmMax
                    || configIdx == curMainWaterfallIndex)) {
                mainWaterfall = waterfall
                waterfall?.config?.tag = "main"
            } else if (mainWaterfall != null && backupWaterfall == null && !backupFirst) {
                backupWaterfall = waterfall
                waterfall?.config?.tag = "backup"
            }
            configIdx++
        }

        // Without a flagged entry, the last config's waterfall serves as benchmark.
        if (benchmarkWaterfall == null) {
            benchmarkWaterfall = adWaterfallMap[adWaterfallConfigList[adWaterfallConfigList.size - 1].adUnitId]
        }

        // Outside the benchmark phase, main falls back to benchmark, and backup falls back to
        // benchmark only when benchmark is a different ad unit.
        if (!isDefaultStatus && mainWaterfall == null) {
            mainWaterfall = benchmarkWaterfall
        }
        originMainWaterfall = mainWaterfall

        if (!isDefaultStatus && mainWaterfall != null && backupWaterfall == null) {
            if (benchmarkWaterfall?.adUnitId != mainWaterfall?.adUnitId) {
                backupWaterfall = benchmarkWaterfall
            }
        }

        // The optimize order is benchmark first, when it is not main, followed by the configured
        // optimize ids. The list stays empty during the benchmark phase, so no list-mode optimize
        // runs then.
        rewardOptimizeAdUnitIdList.clear()
        if (!isDefaultStatus) {
            if (benchmarkWaterfall?.adUnitId.isNullOrBlank().not()
                && benchmarkWaterfall?.adUnitId != mainWaterfall?.adUnitId) {
                rewardOptimizeAdUnitIdList.add(benchmarkWaterfall!!.adUnitId)
            }
            rewardOptimizeAdUnitIdList.addAll(originRewardOptimizeAdUnitIdList)
        }

        // With backupFirst, benchmark always doubles as backup, and the walk above never assigns a
        // backup of its own in this mode.
        if (backupFirst) {
            backupWaterfall = benchmarkWaterfall
            if (isDefaultStatus) {
                benchmarkWaterfall?.config?.tag = "benchmark"
            } else {
                benchmarkWaterfall?.config?.tag = "backup"
            }
        }

        dumpWaterfall()
    }

    private fun getWaterfallByAdUnitId(adUnitId: String): AdsWaterfall? {
        return adWaterfallMap.get(adUnitId)
    }

    /**
     * Re-evaluates the fill state: downgrades the main waterfall after repeated failures,
     * switches to a ready optimize waterfall, and schedules autofill, backup and optimize loads.
     */
    private fun checkAdLoadedStatus() {
        if (AppManager.isNetworkAvailable().not()) {
            return
        }
        // Without configs, only the no-fill timer is kept current and nothing is scheduled.
        if (adWaterfallConfigList.isEmpty()) {
            // Initialization failed. You can directly check the filling here
            if (getFillCount() > 0) {
                noAdFillTimeNanos = 0
            } else {
                if (noAdFillTimeNanos == 0L) {
                    noAdFillTimeNanos = System.nanoTime()
                }
            }
            return
        }

        // Prefers main. During the benchmark phase it uses benchmark; once a first ecpm exists but
        // main is still null, it rebuilds the roles with a fresh userValue and uses the new main.
        // If none is found, it stops.
        val currentWaterfall = mainWaterfall
            ?: if (shouldSetBenchmark()) {
                benchmarkWaterfall
            } else {
                updateUserValue()
                updateMainWaterfall()
                mainWaterfall
            }
            ?: return

        // Auto-group downgrade: after enough failed loads, the next entry in config order becomes
        // main and its index is persisted.
        if (optimizeAutoGroup && mainWaterfall != null) {
            if (currentWaterfall.getFailedCount() >= mainDowngradeFailCount) {
                val downgradeWaterfall = getDowngradeWaterfall(currentWaterfall)
                if (currentWaterfall != downgradeWaterfall) {
                    currentWaterfall.config?.tag = ""
                    downgradeWaterfall.config?.tag = "main"
                    changeMainWaterfall(downgradeWaterfall)
                }
            }
        }

        var isFillSuccess = getWinnerWaterfall()?.isReady() ?: false
        val ecpm = getWinnerWaterfall()?.ecpm ?: 0.0

        // In backup-first mode, the backup is loaded whenever it is not ready, without the wait
        // that applies in the other mode.
        if (backupFirst && backupWaterfall?.isReady() == false) {
            checkAndTryBackupWaterfall()
        }

        // When something is filled, the no-fill timer is cleared, a ready optimize waterfall is
        // promoted to main, otherwise a not-ready main is refilled, and then a further optimize
        // preload is considered.
        if (isFillSuccess) {
            noAdFillTimeNanos = 0
            if (optimizeWaterfall?.isReady() == true) {
                changeMainWaterfall(optimizeWaterfall!!)
            } else {
                if (mainWaterfall?.isReady() == false) {
                    autofillWaterfall(mainWaterfall!!)
                }
            }

            checkAndTryOptimizeWaterfall()
        } else {
            // The timer is set only at the start of a no-fill period, so
            // checkAndTryBackupWaterfall measures the whole period.
            if (noAdFillTimeNanos == 0L) {
                noAdFillTimeNanos = System.nanoTime()
            }

            // 尝试加载当前瀑布流广告
            autofillWaterfall(currentWaterfall)

            // Backup loading waits for the end of the benchmark phase, because main and backup
            // stay null until then.
            if (backupFirst == false) {
                if (shouldSetBenchmark() == false) {
                    checkAndTryBackupWaterfall()
                }
            }
        }
    }

    /**
     * Only waterfalls whose config is in adWaterfallConfigList can become main; for others the
     * index is -1 and nothing changes. The new index is persisted per ad type, so loadAdsConfig
     * prefers it on the next start.
     */
    private fun changeMainWaterfall(waterfall: AdsWaterfall) {
        val index = getWaterfallIndex(waterfall)
        if (index < 0) {
            return
        }
        mainWaterfall?.config?.tag = ""
        mainWaterfall = waterfall
        mainWaterfall?.config?.tag = "main"

        curMainWaterfallIndex = index
        if (adType == ws.ADType.RewardVideo) {
            Settings.putInt(Settings.ID.ADS_REWARD_MAIN_WATERFALL_INDEX
                .toString(), curMainWaterfallIndex)
        } else if (adType == ws.ADType.Interstitial) {
            Settings.putInt(Settings.ID.ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX
                .toString(), curMainWaterfallIndex)
        }
    }

    private fun getWaterfallIndex(waterfall: AdsWaterfall): Int {
        repeat(adWaterfallConfigList.size) {
            if (adWaterfallConfigList.get(it) == waterfall.config) {
                return it
            }
        }
        return -1
    }

    /**
     * Returns the waterfall of the next config entry. The loop stops one entry short, so the last
     * entry maps to itself. For example, with [A, B, C], B gives C and C gives C. With
     * backupFirst, stepping onto the backup keeps the original waterfall.
     */
    private fun getDowngradeWaterfall(
        originWaterfall: AdsWaterfall,
    ): AdsWaterfall {
        var waterfallIdx = -1
        repeat(adWaterfallConfigList.size - 1) {
            if (waterfallIdx < 0 && adWaterfallConfigList.get(it) == originWaterfall.config) {
                waterfallIdx = it
                return@repeat
            }
        }

        if (waterfallIdx >= 0) {
            val waterfallConfig = adWaterfallConfigList.get(waterfallIdx + 1)
            // Configs and map entries are added together and the map is never pruned, so the next
            // entry's ad unit id is present here.
            val waterfall = adWaterfallMap[waterfallConfig.adUnitId]
            if (backupFirst && waterfall == backupWaterfall) {
                return originWaterfall
            }
            return waterfall!!
        }

        return originWaterfall
    }

    /**
     * An optimize preload is recorded at once, before its delay runs out. When the post runs, in
     * backup-first mode a non-backup waterfall waits until backup is ready, and any load since the
     * post that lies within the delay skips this run. For example, a 2 s preload posted at t=0 is
     * skipped by a load at t=0.5. A skipped run is not rescheduled here; a later status check
     * schedules again.
     */
    private fun preloadWaterfallDelayed(waterfall: AdsWaterfall,
                       reason: String, delayMillis: Long = 0) {
        if (reason == "optimize") {
            optimizeWaterfall = waterfall
        }
        mainHandler.postDelayed({
            if (backupFirst && backupWaterfall != null && waterfall != backupWaterfall) {
                if (backupWaterfall?.isReady() == false) {
                    return@postDelayed
                }
            }

            // Milliseconds are converted to nanoseconds to compare with nanoTime; a delay of 0
            // never skips.
            if (System.nanoTime() - lastLoadAdTime < delayMillis * 1000L * 1000L) {
                return@postDelayed
            }
            val data = JSONObject()
            data.put("ad_waterfall_name_origin_main", originMainWaterfall?.config?.name)
            waterfall.loadAd(
                makeTuByPreloadReason(
                    waterfallTag = waterfall.config?.tag,
                    adType = waterfall.adType,
                    reason = reason), true, reason, data)
            lastLoadAdTime = System.nanoTime()
        }, delayMillis)
    }

    /**
     * Attempt to fill
     */
    private fun autofillWaterfall(waterfall: AdsWaterfall) {
        if (waterfall.getFailedCount() > 0) {
            val nextRetryMillis = getRetryInterval(waterfall)
            preloadWaterfallDelayed(waterfall, "retry", nextRetryMillis)
            return
        }
        preloadWaterfallDelayed(
            waterfall, "autofill",
            AUTO_FILL_DEFAULT_DELAY_MILLIS
        )
    }

    /**
     * Benchmark shares the backup list, and a missing per-tag list falls back to the general list.
     * With the default list, failure 1 gives 60 s, failure 4 gives 300 s, failure 7 clamps to the
     * last index and gives 300 s, and failure 10 gives max(300 s, 300 s). With a configured [10]
     * list, failure 12 gives max(300 s, 10 s) = 300 s.
     */
    private fun getRetryInterval(waterfall: AdsWaterfall): Long {
        var retryIntervalList = when (waterfall.config?.tag) {
            "main" -> mainWaterfallRetryIntervalMillis
            "benchmark" -> backupWaterfallRetryIntervalMillis
            "backup" -> backupWaterfallRetryIntervalMillis
            "optimize" -> optimizeWaterfallRetryIntervalMillis
            else -> waterfallRetryIntervalMillis

        } ?: waterfallRetryIntervalMillis
        
        var nextRetryMillis: Long = if (waterfall.getFailedCount() >= RETRY_MAX_COUNT) {
            max(RETRY_MAX_COUNT_INTERVAL_MILLIS, retryIntervalList.last())
        } else {
            retryIntervalList.get(
                min(max(0, waterfall.getFailedCount() - 1), retryIntervalList.size - 1))
        }
        return nextRetryMillis
    }

    /**
     * Outside backup-first mode, backup loads only while nothing is filled and once the no-fill
     * period exceeds backupWaitTimeMillis or the backup has failed backupWaitFailCount times. For
     * example, with 1 s and 3, a 0.5 s gap and one failure still waits, while a 1.2 s gap loads.
     */
    private fun checkAndTryBackupWaterfall() {
        val backupWaterfall = backupWaterfall
            ?: return

        if (backupWaterfall.isReady()) {
            return
        }
        if (backupFirst == false) {
            if (getFillCount() > 0) {
                return
            }
            if (System.nanoTime() - noAdFillTimeNanos <= backupWaitTimeMillis * 1000L * 1000L
                && backupWaterfall.getFailedCount() < backupWaitFailCount) {
                return
            }
        }

        autofillWaterfall(backupWaterfall)
    }

    /**
     * Preloads an optimize waterfall while the fill count is below the max
     * and the winner ecpm is under the user value threshold.
     */
    private fun checkAndTryOptimizeWaterfall() {
        if (mainWaterfall == null) {
            return
        }
        if (optimizeAutoGroup == false && rewardOptimizeAdUnitIdList.isEmpty()) {
            return
        }

        if (getFillCount() >= maxFillCount) {
            return
        }
        if (optimizeAutoGroup && mainWaterfall?.isReady() == false) {
            return
        }
        // With userValue 1.0 and threshold 0.7, a winner ecpm of 0.8 stops here and 0.6 continues;
        // when userValue is 0, any positive winner stops.
        if ((getWinnerWaterfall()?.ecpm ?: 0.0) > userValue * optimizeThreshold) {
            return
        }


        // Wrap the optimize index back to the start
        if (curOptimizeIndex < 0 || curOptimizeIndex >= rewardOptimizeAdUnitIdList.size) {
            curOptimizeIndex = 0
        }

        var targetWaterfall: AdsWaterfall? = null
        // Auto group: starting from main's position, it scans toward the start, or toward the end
        // when main is first. It skips the backup in backup-first mode and takes the first
        // waterfall that is not ready, tagging it optimize if untagged. For example, with [A, B,
        // C] and B as main, only A is tried.
        if (optimizeAutoGroup) {
            var mainPosition = -1
            adWaterfallConfigList.forEachIndexed { index, config ->
                if (mainPosition < 0 && config == mainWaterfall?.config) {
                    mainPosition = index
                    return@forEachIndexed
                }
            }
            if (mainPosition >= 0) {
                var forward = if (mainPosition == 0) false else true
                while (true) {
                    if (forward) {
                        mainPosition--
                    } else {
                        mainPosition++
                    }
                    if (mainPosition < 0 || mainPosition > adWaterfallConfigList.size - 1) {
                        break
                    }
                    if (backupFirst
                        && adWaterfallMap.get(adWaterfallConfigList[mainPosition].adUnitId) == backupWaterfall) {
                        continue
                    }
                    targetWaterfall = adWaterfallMap.get(adWaterfallConfigList[mainPosition].adUnitId)
                    if (targetWaterfall?.isReady() == false) {
                        if (targetWaterfall?.config?.tag?.isBlank() == true) {
                            targetWaterfall?.config?.tag = "optimize"
                        }
                        break
                    }
                    targetWaterfall = null
                }
            }
        } else {
            // List mode: it advances the cursor past ready or unknown ids and stops at the first
            // not-ready one or at the end of the list. For example, with [X, Y, Z], the cursor at
            // 0 and X ready, it picks Y and leaves the cursor at 2.
            while (targetWaterfall == null || targetWaterfall.isReady()) {
                targetWaterfall = getWaterfallByAdUnitId(
                    rewardOptimizeAdUnitIdList.get(curOptimizeIndex++))
                if (curOptimizeIndex >= rewardOptimizeAdUnitIdList.size) {
                    break
                }
            }
        }
        // Only a not-ready target is preloaded. In auto group, a target that has failed before
        // uses its retry interval; otherwise the optimize delay applies, which is at least 10 s.
        if (targetWaterfall?.isReady() == false) {
            if (optimizeAutoGroup && targetWaterfall.getFailedCount() > 0) {
                val nextRetryMillis = getRetryInterval(targetWaterfall)
                preloadWaterfallDelayed(targetWaterfall, "optimize", nextRetryMillis)
            } else {
                preloadWaterfallDelayed(targetWaterfall, "optimize", optimizeDelayMillis)
            }
        }
    }

    /**
     * Builds the preload tu id from the waterfall tag, empty when null, the reason, and the first
     * character of adType's string form; a null adType yields the string "null" and so the
     * character n.
     */
    private fun makeTuByPreloadReason(waterfallTag: String?, adType: ws.ADType?, reason: String): String {
        val adTypeName = adType.toString()
        val adTypeInitial: Any = if (adTypeName.isNotEmpty()) adTypeName[0] else ""
        return "tu_preload_${waterfallTag ?: ""}_${reason}_$adTypeInitial"
    }
    // ------------

    override fun dumpWaterfall() {
    }

    /**
     * Forwards the callback first, then posts the status check so it runs on the main looper after
     * this callback returns.
     */
    override fun onAdLoaded(adInfo: AdInfo) {
        adsListener?.onAdLoaded(adInfo)

        mainHandler.post{
            checkAdLoadedStatus()
        }
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        adsListener?.onAdLoadFailed(adInfo)

        mainHandler.post{
            checkAdLoadedStatus()
        }
    }

    /**
     * Show, show-fail, click and reward callbacks are only forwarded; they trigger no status
     * check.
     */
    override fun onAdShown(adInfo: AdInfo) {
        adsListener?.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        adsListener?.onAdShowFailed(adInfo)
    }

    /**
     * Closing follows a show, so the posted check schedules a refill for the ad that was used.
     */
    override fun onAdClosed(adInfo: AdInfo) {
        adsListener?.onAdClosed(adInfo)

        mainHandler.post{
            checkAdLoadedStatus()
        }
    }

    override fun onAdClicked(adInfo: AdInfo) {
        adsListener?.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        adsListener?.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
    }
}
