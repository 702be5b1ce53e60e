/*
 * Wraps the analytics SDK so that the rest of the SDK and the host app report through one object.
 * init() configures and starts the SDK, pushes user and super properties built from values stored
 * in Settings, and then subscribes to changes of selected Settings keys. From then on, onSPChanged
 * re-pushes those properties, and a locale or time-zone broadcast refreshes the user properties.
 * Events enter through the track* methods, which accept only names with the matching internal or
 * app prefix and ask SamplingHandler before sending. The object holds little state of its own
 * beyond the optional ExternalDataHandler that supplies dynamic super properties.
 */
package com.bribetec.wssdk.thinkingdata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.TDFirstEvent
import cn.thinkingdata.analytics.TDOverWritableEvent
import cn.thinkingdata.analytics.TDUpdatableEvent
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper
import com.bribetec.wssdk.ExternalDataHandler
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object ThinkingDataManager : Settings.SPChangedListener {
    private val TA_APP_ID= ConfigManager.getString("td_app_id")
    private val TE_SERVER_URL =  ConfigManager.getString("td_server_url")

    /**
     * Falls back to an empty string when the config has no prefix. With an empty prefix,
     * getAppValidProperty passes app properties through unfiltered, and every key passes the
     * startsWith check in generateDynamicSuperProperty.
     */
    private val TD_APP_PROPERTY_PREFIX = ConfigManager.getString("td_app_property_prefix")?:""

    private const val EVENT_PREFIX_INTERNAL = "ws_app_"
    private const val EVENT_PREFIX_APP = "game_app_"

    /**
     * Stays null until setDataHandler is called. While it is null, the dynamic super properties
     * carry only ts_since_launch.
     */
    private var appDataHandler: ExternalDataHandler? = null

    /**
     * Settings keys that init subscribes to. onSPChanged also checks membership here before
     * acting, so a key missing from this list is only logged as a warning.
     */
    private val ACCOUNT_TO_BIND_DATA_LIST = listOf(
        Settings.ID.USER_ID, Settings.ID.FIREBASE_APP_INSTANCE_ID,
        Settings.ID.ADJUST_ID, Settings.ID.FIREBASE_FCM_TOKEN,
        Settings.ID.USER_LOGIN_ID, Settings.ID.TD_DISTINCT_ID,
        Settings.ID.TD_DEVICE_ID, Settings.ID.ADS_CONFIG_TAG,
        Settings.ID.WS_ADS_CONFIG_TAG)

    /**
     * Must run before any other method here that calls TDAnalytics, since the SDK instance is
     * created from this config.
     */
    fun init(context: Context) {
        Log.d(ws.TAG, "TD.init")
        val config = TDConfig.getInstance(context, TA_APP_ID, TE_SERVER_URL)
        config.enableAutoPush()
        // 初始化 SDK
        TDAnalytics.init(config)

        // Runs right after SDK init and before any event is tracked, so shouldTrackEvent sees the
        // current sampling config.
        SamplingHandler.updateSamplingConfig()

        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com", "time.windows.com", "time.nist.gov", "time.google.com")

        // Track logging is switched only when the config defines td_log. Otherwise the SDK default
        // is left in place.
        ConfigManager.getBoolean("td_log")?.let{
            ThinkingAnalyticsSDK.enableTrackLog(it)
        }

        // Both property sets are pushed before the change listener is registered. They therefore
        // start from whatever Settings already holds.
        setUserProperty()
        setStaticSuperProperty()

        // The SDK calls this lambda to obtain properties that are evaluated again each time,
        // unlike the static set.
        TDAnalytics.setDynamicSuperProperties {
            generateDynamicSuperProperty()
        }
        // bit flags of the auto-tracked event types
        TDAnalytics.enableAutoTrack(51)
        // bit flags of the third-party sharing types
        TDAnalytics.enableThirdPartySharing(260)

        // Copies the distinct id into THINKING_DATA_ID. That key is not in the watched list, so
        // this write triggers no property refresh.
        bindUserId()
        Settings.addSPChangeListener(this, ACCOUNT_TO_BIND_DATA_LIST)
        // These writes come after the listener is registered. Any change that Settings reports for
        // them is routed to onSPChanged, which records a td_new_distinct_id or td_new_device_id
        // timestamp.
        Settings.edit().putString(Settings.ID.TD_DISTINCT_ID.toString(), TDAnalytics.getDistinctId()).apply()
        Settings.edit().putString(Settings.ID.TD_DEVICE_ID.toString(), TDAnalytics.getDeviceId()).apply()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_LOCALE_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        // A locale or time-zone change only rewrites user properties, which refreshes
        // app_time_zone and language.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent)
                val action = intent?.action
                Log.i(ws.TAG, "onReceive. action=[$action]")
                setUserProperty()
            }
        }, filter)
    }

    fun getDistinctId(): String {
        return TDAnalytics.getDistinctId()
    }

    fun getDeviceId(): String {
        return TDAnalytics.getDeviceId()
    }

    fun getSuperProperties(): JSONObject {
        return TDAnalytics.getSuperProperties()
    }

    fun getPresetProperties(): JSONObject {
        // Reads the SDK preset properties and converts them with toEventPresetProperties before
        // returning them.
        return TDAnalytics.getPresetProperties().toEventPresetProperties()
    }

    /**
     * USER_LOGIN_ID is a watched key, so this write can lead to a user_login_id_changed timestamp
     * and event through onSPChanged.
     */
    fun login(account: String) {
        Log.i(ws.TAG, " TD.login  account=[$account]")
        TDAnalytics.login(account)
        Settings.putString(Settings.ID.USER_LOGIN_ID.toString(), account)
    }

    fun logout() {
        Log.i(ws.TAG, " TD.logout")
        TDAnalytics.logout()
        // Clearing to an empty string rather than removing the key keeps the logout visible to the
        // USER_LOGIN_ID listener.
        Settings.putString(Settings.ID.USER_LOGIN_ID.toString(), "")
    }

    private fun bindUserId() {
        Settings.edit().putString(Settings.ID.THINKING_DATA_ID.toString(), TDAnalytics.getDistinctId())
            .apply()
    }

    internal fun setDataHandler(dataHandler: ExternalDataHandler) {
        appDataHandler = dataHandler
    }

    /**
     * Each of the three blocks has its own try, so a JSON error in one does not stop the others
     * from being sent. The first two blocks use userSetOnce and the last uses userSet.
     */
    internal fun setUserProperty() {
        Log.i(ws.TAG, " TD.setUserProperty")
        try {
            val properties = JSONObject()
            val appName = AppManager.application?.packageName
            properties.put("app_name", appName ?: "")
            TDAnalytics.userSetOnce(properties)
        } catch (e: JSONException) {
        }

        // Activation properties are skipped entirely while USER_ID is blank. A later USER_ID
        // change calls this method again through onSPChanged.
        val activateId = Settings.getString(Settings.ID.USER_ID.toString())
        if(activateId.isNotBlank()) {
            val activateAt = Settings.getLong(Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString())
            try {
                val properties = JSONObject()
                properties.put("activate_id", activateId)
                properties.put("activate_at", activateAt)
                Log.d(ws.TAG, "ThinkingDataManager.userSetOnce: properties=[$properties]]")
                TDAnalytics.userSetOnce(properties)
            } catch (e: JSONException) {
            }
        }
        try {
            val properties = JSONObject()
            properties.put("app_time_zone", getTimeZone())
            properties.put("language",getLanguage())
            properties.put("ad_id", Settings.getString(Settings.ID.GOOGLE_AD_ID.toString()))
            properties.put("vendor_id", Settings.getString(Settings.ID.ANDROID_ID.toString()))
            properties.put("firebase_id",
                Settings.getString(Settings.ID.FIREBASE_APP_INSTANCE_ID.toString()))
            properties.put("adjust_id", Settings.getString(Settings.ID.ADJUST_ID.toString()))
            properties.put("ad_config_tag", Settings.getString(Settings.ID.ADS_CONFIG_TAG.toString()))
                properties.put("ad_config_tag_interstitial",
                    Settings.getString(Settings.ID.ADS_CONFIG_TAG_INTERSTITIAL.toString()))
            properties.put("ws_ad_config_tag", Settings.getString(Settings.ID.WS_ADS_CONFIG_TAG.toString()))
            properties.put("ws_ad_config_tag_interstitial",
                Settings.getString(Settings.ID.WS_ADS_CONFIG_TAG_INTERSTITIAL.toString()))
            // The sampling defaults are 0 for version, -1 for score and 1 for both rates. They are
            // used when SamplingHandler has not stored values yet.
            properties.put("sampling_version_code",
                Settings.getInt(Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0))
            properties.put("sampling_score",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_SCORE.toString(), -1f))
            properties.put("sampling_rate_sdk",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), 1f))
            properties.put("sampling_rate_game",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), 1f))
            Log.d(ws.TAG, "ThinkingDataManager.userSet: properties=[$properties]]")
            TDAnalytics.userSet(properties)
        } catch (e: JSONException) {
        }
    }

    /**
     * Only Chinese gets a longer tag, so that script variants stay apart. For example,
     * "zh-Hans-CN" becomes "zh-Hans". "zh-CN" is shorter than 7 characters and stays "zh". Other
     * languages return the bare code, such as "en".
     */
    private fun getLanguage(): String {
        var language= Locale.getDefault().language
        if (language == "zh") {
            val fullLanguage= Locale.getDefault().toLanguageTag()
            if (fullLanguage.length>=7) {
                language = fullLanguage.substring(0, 7)
            }
        }
        return language
    }

    /**
     * The offset is in milliseconds, and minutes come from the remainder after whole hours. For
     * example, 19800000 gives 19800 s, then 5 h and 30 min, which yields "UTC+0530". -16200000
     * gives "UTC-0430". An hour count above 24 returns an empty string.
     */
    private fun getTimeZone(offset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())): String {
        val offsetSeconds = abs(offset / 1000)
        var offsetHour = (offsetSeconds / 3600)
        if(offsetHour > 24) {
            return ""
        }
        var offsetMin = (offsetSeconds - offsetHour * 3600) / 60
        val symbol = if (offset >=0) {
            "+"
        } else {
            "-"
        }
        return "UTC$symbol${offsetHour.toString().padStart(2, '0')}${offsetMin.toString().padStart(2, '0')}"
    }

    fun setUserAttribution(mediaSource:String, campaignName: String, adGroupName:String, adName:String) {
        try {
            val properties = JSONObject()
            properties.put("app_media_source", mediaSource)
            properties.put("app_media_campaign_name", campaignName)
            properties.put("app_media_adgroup_name", adGroupName)
            properties.put("app_media_ad_name", adName)

            Log.d(ws.TAG, "ThinkingDataManager.setAttribution: properties=[$properties]]")
            TDAnalytics.userSet(properties)
        } catch (e: JSONException) {
        }
    }

    /**
     * USER_ID, FCM token and both ad config tags rebuild the user properties. The TD ids and the
     * login id record a timestamped property and event. Every watched key, including the Firebase
     * and Adjust ids, then rebuilds the static super properties.
     */
    override fun onSPChanged(key: Settings.ID) {
        if (ACCOUNT_TO_BIND_DATA_LIST.contains(key)) {
            Log.i(
                ws.TAG,
                "ThinkingDataManager.onSPChanged: key=[$key] " +
                        "userid=[${Settings.getString(Settings.ID.USER_ID.toString())}] " +
                        "firebase=[${Settings.getString(Settings.ID.FIREBASE_APP_INSTANCE_ID.toString())}] " +
                        "adjust=[${Settings.getString(Settings.ID.ADJUST_ID.toString())}]]" +
                        "distinctId=[${Settings.getString(Settings.ID.TD_DISTINCT_ID.toString())}]]" +
                        "deviceId=[${Settings.getString(Settings.ID.TD_DEVICE_ID.toString())}]]"
            )
            if(key == Settings.ID.USER_ID
                || key == Settings.ID.FIREBASE_FCM_TOKEN
                || key == Settings.ID.ADS_CONFIG_TAG
                || key == Settings.ID.WS_ADS_CONFIG_TAG) {
                setUserProperty()
            } else if(key == Settings.ID.TD_DISTINCT_ID) {
                setUserPropertyWithTimestamp("td_new_distinct_id")
            } else if(key == Settings.ID.TD_DEVICE_ID) {
                setUserPropertyWithTimestamp("td_new_device_id")
            } else if (key == Settings.ID.USER_LOGIN_ID) {
                setUserPropertyWithTimestamp("user_login_id_changed")
            }
            setStaticSuperProperty()
        } else {
            Log.w(ws.TAG, "******  AccountManager.onSPChanged: key=[$key]]")
        }
    }

    /**
     * Writes a seconds-based timestamp as a user property and also sends it as an internal event.
     * For "td_new_device_id", the property is app_td_new_device_id_at and the event is
     * ws_app_td_new_device_id, which still passes through sampling.
     */
    private fun setUserPropertyWithTimestamp(eventName: String) {
        try {
            val eventProperties = JSONObject()
            eventProperties.put("app_${eventName}_at", System.currentTimeMillis()/1000)
            Log.d(ws.TAG, "ThinkingDataManager.setUserPropertyWithTimestamp: properties=[$eventProperties]]")
            TDAnalytics.userSet(eventProperties)
            trackInternalEvent("$EVENT_PREFIX_INTERNAL$eventName", eventProperties)
        } catch (e: JSONException) {
        }
    }

    fun setAppStaticSuperProperty(property: JSONObject) {
        TDAnalytics.setSuperProperties(getAppValidProperty(property))
    }

    fun setAppUserProperty(property: JSONObject) {
        TDAnalytics.userSet(getAppValidProperty(property))
    }

    /**
     * Keeps only keys that start with the configured prefix. With the prefix "g_",
     * {"g_level":3,"score":9} becomes {"g_level":3}. A blank prefix returns the same object
     * unchanged.
     */
    private fun getAppValidProperty(properties: JSONObject): JSONObject {
        return if (TD_APP_PROPERTY_PREFIX.isNullOrBlank()) {
            properties
        } else {
            val validProperties = JSONObject()
            for (key in properties.keys()) {
                if (key.startsWith(TD_APP_PROPERTY_PREFIX)) {
                    validProperties.put(key, properties.get(key))
                }
            }
            validProperties
        }
    }

    /**
     * Catches every exception, including the cast failing when AppManager.application is null. In
     * that case no super properties are set in this call, and the error is logged.
     */
    internal fun setStaticSuperProperty() {
        try {
            val properties = JSONObject()
            properties.put("app_version_code", getAppVersionCode(AppManager.application as Context))
            properties.put("sdk_version", ws.getVersion())
            properties.put("activate_id", Settings.getString(Settings.ID.USER_ID.toString()))
            properties.put("adjust_id", Settings.getString(Settings.ID.ADJUST_ID.toString()))
            properties.put("firebase_id",
                Settings.getString(Settings.ID.FIREBASE_APP_INSTANCE_ID.toString()))
            properties.put("launch_seq_num", Settings.getInt(Settings.ID.LAUNCH_SEQ.toString(), 0))
            properties.put("launch_session_id", Settings.getString(Settings.ID.LAUNCH_SESSION_ID.toString()))
            properties.put("install_session_id", Settings.getString(Settings.ID.INSTALL_SESSION_ID.toString()))
            properties.put("sampling_version_code",
                Settings.getInt(Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0))
            properties.put("sampling_score",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_SCORE.toString(), -1f))
            properties.put("sampling_rate_sdk",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), 1f))
            properties.put("sampling_rate_game",
                Settings.getFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), 1f))
            TDAnalytics.setSuperProperties(properties)
        } catch(e: Exception) {
            Log.e(ws.TAG, "setStaticSuperProperty error: ${e.message}")
        }
    }

    /**
     * Always returns at least ts_since_launch, in seconds since the stored LAUNCH_TIME. For a
     * launch 1500 ms ago it is 1.5. If LAUNCH_TIME is absent, the default 0 makes the value the
     * current epoch time in seconds.
     */
    private fun generateDynamicSuperProperty(): JSONObject {
        val jsonObject = JSONObject()
        try {
            val launchDuration = System.currentTimeMillis() - Settings.getLong(Settings.ID.LAUNCH_TIME.toString(), 0)
            jsonObject.put("ts_since_launch", launchDuration.toDouble()/1000)
            // With no handler, or a null result from it, only ts_since_launch is returned.
            val properties = appDataHandler?.getDynamicSuperProperties()?: return jsonObject
            // Handler output that fails to parse is dropped silently. Keys copied before the
            // failure remain in the result.
            try {
                val appProperties = JSONObject(properties)
                appProperties.keys().forEach {
                    if(it.startsWith(TD_APP_PROPERTY_PREFIX)) {
                        jsonObject.put(it, appProperties.get(it))
                    }
                }
            } catch(e: Exception) {
            }
        } catch (e: Exception) {
            Log.e(ws.TAG, "bindStaticSuperProperty error: ${e.message}")
        }
        return jsonObject
    }

    /**
     * Returns 0 when the package lookup throws, so the super property still gets a number.
     */
    private fun getAppVersionCode(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Events without the ws_app_ prefix, or rejected by sampling, are dropped without any log.
     */
    fun trackInternalEvent(event: String, properties: JSONObject) {
        if (event.startsWith(EVENT_PREFIX_INTERNAL)) {
            if(SamplingHandler.shouldTrackEvent(event)) {
                track(event, properties)
            }
        }
    }

    /**
     * App events must carry the game_app_ prefix, and their properties are filtered by the app
     * prefix before sending.
     */
    fun trackAppEvent(event: String, properties: JSONObject) {
        if (event.startsWith(EVENT_PREFIX_APP)) {
            if(SamplingHandler.shouldTrackEvent(event)) {
                track(event, getAppValidProperty(properties))
            }
        }
    }

    /**
     * These three variants also require a non-blank eventId. The id is passed to the SDK as the
     * identity of the updatable, overwritable or first-check record, and events without one are
     * dropped.
     */
    fun trackInternalUpdatableEvent(event: String, properties: JSONObject, eventId: String?) {
        if (event.startsWith(EVENT_PREFIX_INTERNAL)) {
            if (!eventId.isNullOrBlank()) {
                if(SamplingHandler.shouldTrackEvent(event)) {
                    TDAnalytics.track(TDUpdatableEvent(event, properties, eventId))
                }
            }
        }
    }

    fun trackInternalOverWritableEvent(event: String, properties: JSONObject, eventId: String?) {
        if (event.startsWith(EVENT_PREFIX_INTERNAL)) {
            if (!eventId.isNullOrBlank()) {
                if(SamplingHandler.shouldTrackEvent(event)) {
                    TDAnalytics.track(TDOverWritableEvent(event, properties, eventId))
                }
            }
        }
    }

    fun trackInternalFirstEvent(event: String, properties: JSONObject, eventId: String?) {
        if (event.startsWith(EVENT_PREFIX_INTERNAL)) {
            if (!eventId.isNullOrBlank()) {
                if(SamplingHandler.shouldTrackEvent(event)) {
                    val firstEvent = TDFirstEvent(event, properties)
                    firstEvent.setFirstCheckId(eventId)
                    TDAnalytics.track(firstEvent)
                }
            }
        }
    }

    /**
     * Exceptions thrown by the SDK are logged and swallowed, so a tracking failure never reaches
     * the caller.
     */
    private fun track(event: String, properties: JSONObject) {
        try {
            TDAnalytics.track(event, properties)
        } catch(e: Exception) {
            Log.e(ws.TAG, "trackWsEvent error: ${e.message}")
        }
    }

}
