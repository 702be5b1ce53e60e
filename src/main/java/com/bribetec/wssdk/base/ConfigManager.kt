/*
 * Loads the bundled ws_config.json asset into one flat map and serves typed config values from it,
 * falling back to FirebaseManager for keys the file does not set. init reads the adjust,
 * thinkingdata and base groups in that order. It copies only the listed keys, plus every adjust
 * key that starts with the event token prefix, and drops the group names. The getters check the
 * map first, so a value in the file always wins over the remote one, and init must run before them
 * for file values to apply.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.util.Log

import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.utils.JsonUtils
import com.bribetec.wssdk.ws

import org.json.JSONObject

object ConfigManager {

    private const val CONFIG_FILE_NAME = "ws_config.json"
    private const val CONFIG_GROUP_BASE = "base"
    private const val CONFIG_GROUP_ADJUST = "adjust"
    private const val CONFIG_GROUP_THINKINGDATA = "thinkingdata"

    // base
    const val SERVER_ADDRESS = "server_address"
    const val ADS_DEFUALT_R = "tu_default_r"
    const val ADS_DEFUALT_I = "tu_default_i"
    const val ADS_DEFUALT_B = "tu_default_b"
    const val ADS_CONFIG = "ads_config"
    const val ADS_CONFIG_INTERSTITIAL = "ads_config_interstitial"
    const val WS_ADS_CONFIG: String = "ws_ads_config"
    const val WS_ADS_CONFIG_INTERSTITIAL: String = "ws_ads_config_interstitial"

    const val DATA_SAMPLING_CONFIG = "data_sampling_config"

    // adjust
    const val ADJUST_APP_TOKEN = "adjust_app_token"
    const val ADJUST_EVENT_TOKEN_PREFIX = "adjust_event_token_"
    const val ADJUST_EVENT_TOKEN_ACTIVATE = "adjust_event_token_activate"
    const val ADJUST_EVENT_TOKEN_ADS = "adjust_event_token_ads"
    const val ADJUST_EVENT_TOKEN_PURCHASE = "adjust_event_token_purchase"

    // TD
    const val TD_APP_ID = "td_app_id"
    const val TD_SERVER_URL = "td_server_url"
    const val TD_APP_PROPERTY_PREFIX = "td_app_property_prefix"
    const val TD_ENABLE_TRACK_LOG = "td_log"

    /**
     * Keys from different groups share this map, so a key present in two groups keeps the value
     * read last. Each stored value's type is fixed by the put method used, and each getter casts
     * to its own type.
     */
    private val configValueMap = mutableMapOf<String, Any>()

    // Load ws_config.json to configValueMap
    fun init (context: Context) {

        // Throws when the loader returns null, so a missing asset fails init; a missing group is
        // skipped through the safe calls below.
        val configObject = JsonUtils.loadJSONFromAsset(context, CONFIG_FILE_NAME) ?: throw Exception ("$CONFIG_FILE_NAME is not found")

        configObject.optJSONObject(CONFIG_GROUP_ADJUST)?.apply {
            putString(ADJUST_APP_TOKEN, this)
            // Copies every key with the event token prefix, so any prefixed token beyond the
            // activate, ads and purchase constants is stored too.
            keys().forEach { key ->
                if (key.startsWith(ADJUST_EVENT_TOKEN_PREFIX)) {
                    putString(key, this)
                }
            }

            Log.i(ws.TAG, "ConfigManager.init().adjust appToken=[${ConfigManager.getString(ADJUST_APP_TOKEN)}] event_token_activate=[${ConfigManager.getString(
                ADJUST_EVENT_TOKEN_ACTIVATE
            )}] event_token_purchase=[${ConfigManager.getString(
                ADJUST_EVENT_TOKEN_PURCHASE
            )}]")
            Log.i(ws.TAG, "ConfigManager.init().adjust config=[$configValueMap]")
        }

        configObject.optJSONObject(CONFIG_GROUP_THINKINGDATA)?.apply {
            putString(TD_APP_ID, this)
            putString(TD_SERVER_URL, this)
            putString(TD_APP_PROPERTY_PREFIX, this)
            // Stored as a Boolean, so only getBoolean can read it; getString on this key would
            // throw ClassCastException.
            putBoolean(TD_ENABLE_TRACK_LOG, this)

            Log.i(ws.TAG, "ConfigManager.init().td ta_app_id=[${ConfigManager.getString(TD_APP_ID)}] te_server_url=[${ConfigManager.getString(
                TD_SERVER_URL)}] log=[${ConfigManager.getBoolean(TD_ENABLE_TRACK_LOG)}]")
        }

        configObject.optJSONObject(CONFIG_GROUP_BASE)?.apply {
            putString(SERVER_ADDRESS, this)

            putString(ADS_DEFUALT_R, this)
            putString(ADS_DEFUALT_I, this)
            putString(ADS_DEFUALT_B, this)

            putString(ADS_CONFIG, this)
            putString(ADS_CONFIG_INTERSTITIAL, this)
            putString(WS_ADS_CONFIG, this)
            putString(WS_ADS_CONFIG_INTERSTITIAL, this)

            putString(DATA_SAMPLING_CONFIG, this)

            Log.i(ws.TAG, "ConfigManager.init().base server_address=[${ConfigManager.getString(SERVER_ADDRESS)}]")
        }
    }

    // Get value from config
    fun getString(key: String): String? {
        // A value from the file is cast to String, which throws if it was stored as another type.
        // Otherwise the Firebase value is converted with asString, and the result is null when
        // Firebase returns none.
        return if (configValueMap.containsKey(key)) configValueMap[key] as String else FirebaseManager.getValue(key)?.asString()
    }

    fun getLong(key: String): Long? {
        return if (configValueMap.containsKey(key)) configValueMap[key] as Long else FirebaseManager.getValue(key)?.asLong()
    }

    fun getDouble(key: String): Double? {
        return if (configValueMap.containsKey(key)) configValueMap[key] as Double else FirebaseManager.getValue(key)?.asDouble()
    }

    fun getBoolean(key: String): Boolean? {
        return if (configValueMap.containsKey(key)) configValueMap[key] as Boolean else FirebaseManager.getValue(key)?.asBoolean()
    }

    // Internal Method
    private fun putString(key: String, group: JSONObject) {
        // isNull is true for both an absent key and a JSON null, so either case leaves the key out
        // and its getter falls back to Firebase. optString turns other JSON values into text, e.g.
        // 8080 becomes "8080".
        if (!group.isNull(key)) {
            configValueMap.put(key, group.optString(key))
        }
    }

    private fun putLong(key: String, group: JSONObject) {
        if (!group.isNull(key)) {
            configValueMap.put(key, group.optLong(key))
        }
    }

    private fun putDouble(key: String, group: JSONObject) {
        if (!group.isNull(key)) {
            configValueMap.put(key, group.optDouble(key))
        }
    }

    private fun putBoolean(key: String, group: JSONObject) {
        if (!group.isNull(key)) {
            // optBoolean yields true for JSON true or the string "true" in any letter case, and
            // false for any other value.
            configValueMap.put(key, group.optBoolean(key))
        }
    }

}
