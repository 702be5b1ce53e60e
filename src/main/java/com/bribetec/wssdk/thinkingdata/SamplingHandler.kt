/*
 * Decides whether each analytics event is sent, by comparing a stored per-device score in [0, 1)
 * with sampling rules from remote config. updateSamplingConfig first settles the score, then
 * rebuilds the rule list from the remote or cached config, stores the version and rates in
 * Settings, and refreshes the ThinkingData properties. shouldTrackEvent reads the same list and
 * score, and it passes every event until updateSamplingConfig has set the score.
 */
package com.bribetec.wssdk.thinkingdata

import android.util.Log
import cn.thinkingdata.analytics.TDAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object SamplingHandler {

    /**
     * Rules kept in config_list order; the first rule that matches an event decides its fate.
     */
    private val samplingConfigList = mutableListOf<DataSamplingConfig>()
    /**
     * Null until updateSamplingScore runs; while null, every event is tracked.
     */
    private var samplingScore: Float? = null

    /**
     * Uses the remote string, or else the last cached string; if neither exists, or parsing
     * throws, all rules are dropped and both rates go back to 1.0.
     */
    internal fun updateSamplingConfig() {
        updateSamplingScore()

        samplingConfigList.clear()
        var samplingConfigStr = ConfigManager.getString("data_sampling_config")
        if (samplingConfigStr.isNullOrBlank()) {
            samplingConfigStr = Settings.getString(Settings.ID.DATA_SAMPLING_LAST_CONFIG.toString(), "")
            if (samplingConfigStr.isBlank()) {
                Log.d(ws.TAG, "TD.initSamplingConfig  samplingConfigStr blank")
                resetSamplingConfig()
                return
            }
        }

        try {
            val topObj = JSONObject(samplingConfigStr)
            // A config without a version is stored as version 0.
            val versionCode = topObj.optInt("version", 0)
            Settings.putInt(Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(), versionCode)
            // Cached so that a later call with no remote value can reuse this config.
            Settings.putString(Settings.ID.DATA_SAMPLING_LAST_CONFIG.toString(), samplingConfigStr)
            // A name this config leaves out keeps no rate from an older config.
            Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), 1.0F)
            Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), 1.0F)
            val gson = Gson()
            val eventSetType = object : TypeToken<Set<String>>() {}.type
            val configArray = topObj.optJSONArray("config_list") ?: JSONArray()
            for (j in 0 until configArray.length()) {
                // Each entry is parsed again from its string form, so an entry that is not an
                // object throws and resets everything in the catch.
                val configObj = JSONObject(configArray.optString(j))
                DataSamplingConfig().apply {
                    name = configObj.optString("name", "")
                    samplingRate = configObj.optDouble("sampling_rate", 1.0).toFloat()
                    keepEventPrefix = configObj.optString("keep_event_prefix", "")
                    val keepEventListStr = configObj.optJSONArray("keep_event_list")?.toString() ?: "[]"
                    // Gson builds a set, so duplicate event names collapse into one.
                    keepEventSet = gson.fromJson(keepEventListStr, eventSetType)
                    samplingEventPrefix = configObj.optString("sampling_event_prefix", "")
                    val samplingEventListStr = configObj.optJSONArray("sampling_event_list")?.toString() ?: "[]"
                    samplingEventSet = gson.fromJson(samplingEventListStr, eventSetType)
                }.apply {
                    samplingConfigList.add(this)
                    // Only these two names are stored as rates; rules with other names act only
                    // through the in-memory list.
                    if (name == "sdk_event") {
                        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), samplingRate)
                    } else if (name == "game_event") {
                        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), samplingRate)
                    }
                    Log.d(ws.TAG, "TD.samplingConfig: config=[${this}]")
                }
            }
            // Called only after the version and rates above are stored.
            ThinkingDataManager.setUserProperty()
            ThinkingDataManager.setStaticSuperProperty()
        } catch (e: Exception) {
            Log.e(ws.TAG, "TD.initSamplingConfig error: ${e.message}")
            // Also clears any rules added from entries before the one that failed.
            resetSamplingConfig()
        }
    }

    private fun resetSamplingConfig() {
        Log.d(ws.TAG, "TD.resetSamplingConfig")
        samplingConfigList.clear()
        Settings.putInt(Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0)
        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), 1.0F)
        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), 1.0F)
        ThinkingDataManager.setUserProperty()
        ThinkingDataManager.setStaticSuperProperty()
    }

    internal fun shouldTrackEvent(event: String): Boolean {
        return doShouldTrackEvent(event)
    }

    /**
     * A keep match stops the whole scan and tracks the event, so later rules are never checked. A
     * sampling match tracks only if score < rate: with score 0.42, rate 0.5 tracks and rate 0.3
     * drops. Blank prefixes never match.
     */
    private fun doShouldTrackEvent(event: String): Boolean {
        if (samplingScore == null) {
            return true
        } else {
            for (config in samplingConfigList) {
                if (config.keepEventSet.contains(event) || (config.keepEventPrefix.isNotBlank() && event.startsWith(config.keepEventPrefix))) {
                    break
                }
                if (config.samplingEventSet.contains(event) || (config.samplingEventPrefix.isNotBlank() && event.startsWith(config.samplingEventPrefix))) {
                    return samplingScore!! < config.samplingRate
                }
            }
            return true
        }
    }

    private fun updateSamplingScore() {
        // -1 marks an unset score; any stored value outside [0, 1) is derived again.
        samplingScore = Settings.getFloat(Settings.ID.DATA_SAMPLING_SCORE.toString(), -1f)
        if (samplingScore!! >= 0 && samplingScore!! < 1) {
            return
        }
        // Derive a stable score in [0, 1) from the distinct id
        val distinctId = TDAnalytics.getDistinctId()
        // Widened to Long before abs so that Int.MIN_VALUE cannot stay negative. For example,
        // hashCode -123456 gives 123456, then 123456 % 10000 = 3456, a score of 0.3456.
        val hash = abs(distinctId.hashCode().toLong())
        samplingScore = (hash % 10000).toFloat() / 10000
        Settings.putFloat(Settings.ID.DATA_SAMPLING_SCORE.toString(), samplingScore!!)
        Log.i(ws.TAG, "TD.updateSamplingScore: distinctId=[${distinctId}] hash=[${hash}] samplingScore=[${samplingScore}]")
    }


    /**
     * With the defaults, a rule matches nothing, and a rate of 1.0 keeps every event because the
     * score is always below 1.
     */
    class DataSamplingConfig {
        var name: String = ""
        var samplingRate: Float = 1.0f
        var keepEventPrefix: String = ""
        var keepEventSet: Set<String> = emptySet()
        var samplingEventPrefix: String = ""
        var samplingEventSet: Set<String> = emptySet()

        override fun toString(): String {
            return "DataSamplingConfig(name='$name', samplingRate=$samplingRate, keepEventPrefix='$keepEventPrefix " +
                    "samplingEventPrefix='$samplingEventPrefix', keepEventSet=$keepEventSet, samplingEventSet=$samplingEventSet)"
        }
    }

}
