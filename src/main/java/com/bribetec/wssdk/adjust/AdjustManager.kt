/*
 * Connects the app to the Adjust SDK and the Play Install Referrer service. init reads the
 * referrer once and reports it to ThinkingDataManager. It then builds an Adjust config whose
 * attribution callback stores the Adjust id, passes attribution to ThinkingDataManager and the
 * registered listener, and tracks an analytics event. Activity lifecycle callbacks drive
 * Adjust.onResume and onPause through the adjustResumed and hasFirstResumed flags held in this
 * singleton. Activation is sent through sendKeyEvent at most once while a persisted flag stays
 * set. init must run before anything reads referrerClient, which is lateinit.
 */
package com.bribetec.wssdk.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import org.json.JSONObject

object AdjustManager : Settings.SPChangedListener {
    // Settings keys whose changes re-bind the Adjust session callback parameters
    private val SESSION_CALLBACK_PARAMS_LIST = listOf(Settings.ID.USER_ID, Settings.ID.THINKING_DATA_ID)

    /**
     * The four values are never null; a field Adjust did not supply arrives as an empty string.
     */
    interface AttributionListener {
        fun onAttributionChanged(
            mediaSource: String,
            campaignName: String,
            adGroupName: String,
            adName: String
        )
    }

    /**
     * Only one listener is held; a later setOnAttributionChangedListener replaces the previous
     * one.
     */
    private var attributionListener: AttributionListener? = null
    /**
     * Set once an activity has resumed; until then sendActivate proceeds only if AppManager
     * already reports a current activity.
     */
    private var hasFirstResumed = false
    /**
     * True between an Adjust.onResume and its matching onPause, so repeated lifecycle events never
     * call either twice in a row.
     */
    private var adjustResumed = false

    /**
     * Assigned in setupInstallReferrer; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var referrerClient: InstallReferrerClient

    /**
     * Session parameters are bound before Adjust.onCreate so the first session carries them, and
     * the lifecycle callbacks are registered before sendActivate and the forced resume.
     */
    fun init(app: Application) {
        // Install Referrer
        setupInstallReferrer(app)

        // Adjust
        Settings.addSPChangeListener(this, SESSION_CALLBACK_PARAMS_LIST)

        val appToken = ConfigManager.getString("adjust_app_token")
        // Sessions and events always go to the production environment, whatever the build type.
        val config = AdjustConfig(app, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setLogLevel(LogLevel.INFO)
        // Holds back the SDK's first send for 5 seconds, leaving time for session parameters set
        // in that window.
        config.setDelayStart(5.0)
        config.setOnAttributionChangedListener {
            Log.i(ws.TAG, "----- Attribution callback called! = [$it]")
            Log.i(ws.TAG, "----- AdjustManager.AdjustID=[${Adjust.getAdid()}]")

            // Only a non-blank id is stored, so a stored id is never replaced by a blank one;
            // shouldForceActivateAdjust reads this value.
            if (!Adjust.getAdid().isNullOrBlank()) {
                Settings.edit().putString(Settings.ID.ADJUST_ID.toString(), Adjust.getAdid()).apply()
            }

            // Adjust leaves fields it has no value for null; they are passed on as "".
            ThinkingDataManager.setUserAttribution(
                it.network ?: "",
                it.campaign ?: "",
                it.adgroup ?: "",
                it.creative ?: ""
            )

            attributionListener?.onAttributionChanged(
                it.network ?: "",
                it.campaign ?: "",
                it.adgroup ?: "",
                it.creative ?: ""
            )

            val properties = JSONObject()
            try {
                // Unlike the calls above, nulls are passed as they are; JSONObject.put with a null
                // value removes the key, so absent fields are simply left out.
                properties.put("app_media_source", it.network)
                properties.put("app_media_campaign_name", it.campaign)
                properties.put("app_media_adgroup_name", it.adgroup)
                properties.put("app_media_ad_id", it.adid)
                properties.put("app_media_ad_name", it.creative)
                properties.put("app_media_click_label", it.clickLabel)
                properties.put("app_media_tracker_name", it.trackerName)
                properties.put("app_media_tracker_token", it.trackerToken)
                // JSONObject.put rejects NaN with a JSONException, which would drop the whole
                // event, so a missing (null or NaN) cost becomes 0.0.
                val costAmount = if (it.costAmount == null || it.costAmount.isNaN()) 0.0 else it.costAmount
                properties.put("app_media_cost_amount", costAmount)
                properties.put("app_media_cost_currency", it.costCurrency)
                properties.put("app_media_cost_type", it.costType)
                properties.put("app_media_fb_install_referrer", it.fbInstallReferrer)
                // Any exception here skips only this event; the listener calls above have already
                // run.
                ThinkingDataManager.trackInternalEvent("ws_app_adjust_attribution", properties)
            } catch (ignored: Exception) {
            }
        }

        bindCallbackParams()
        Adjust.onCreate(config)

        // The id arrives asynchronously and is stored only when non-blank.
        Adjust.getGoogleAdId(app) {
            Log.i(ws.TAG, "----- GoogleAdId callback called! = [$it]")
            if (!it.isNullOrBlank()) {
                Settings.edit().putString(Settings.ID.GOOGLE_AD_ID.toString(), it).apply()
            }
        }

        app.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        // On a cold start with no current activity this returns early, and the first
        // onActivityResumed sends activation instead.
        sendActivate()
        // While no Adjust id is stored, Adjust is resumed at once rather than waiting for an
        // activity, so a first session can start without a foreground activity.
        if (shouldForceActivateAdjust()) onAdjustResumed()
        Log.i(ws.TAG, "AdjustManager.AdjustID=[${Adjust.getAdid()}]")
    }

    private fun shouldForceActivateAdjust(): Boolean {
        return Settings.getString(Settings.ID.ADJUST_ID.toString()).isBlank()
    }

    private fun setupInstallReferrer(app: Application) {
        referrerClient = InstallReferrerClient.newBuilder(app).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // A non-OK code skips the event but still reaches endConnection below.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        val response = referrerClient.installReferrer

                        // 添加第一次启动的唯一ID
                        val properties = JSONObject()
                        // The key joins the install session id, referrer string, server click time
                        // and install begin time; for example session "s1", referrer "r", 100 and
                        // 200 give "s1_r_100_200".
                        val firstLaunchKey = Settings.getString(
                            Settings.ID.INSTALL_SESSION_ID.toString()
                        ) + "_" + response.installReferrer + "_" +
                                response.referrerClickTimestampServerSeconds + "_" +
                                response.installBeginTimestampSeconds

                        properties.put("app_gp_install_referrer_url", response.installReferrer)
                        properties.put(
                            "app_gp_install_referrer_click_time",
                            response.referrerClickTimestampSeconds
                        )
                        properties.put(
                            "app_gp_install_referrer_app_install_time",
                            response.installBeginTimestampSeconds
                        )
                        properties.put(
                            "app_gp_install_referrer_click_server_time",
                            response.referrerClickTimestampServerSeconds
                        )
                        properties.put(
                            "app_gp_install_referrer_app_install_server_time",
                            response.installBeginTimestampServerSeconds
                        )
                        properties.put("app_gp_install_referrer_install_version", response.installVersion)

                        ThinkingDataManager.trackInternalFirstEvent(
                            "ws_app_gp_install_referrer",
                            properties,
                            firstLaunchKey
                        )

                        Log.i(
                            ws.TAG,
                            "AdjustManager.onInstallReferrerSetupFinished key=[${firstLaunchKey}] obj=[$properties]"
                        )
                    } catch (ignored: Exception) {
                    }
                }
                // The referrer is read once per init, so the service binding is released here.
                referrerClient.endConnection()
            }

            // No reconnect is attempted, so the referrer is tried only once per init.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }


    fun setOnAttributionChangedListener(listener: AttributionListener) {
        attributionListener = listener
    }

    /**
     * The event name is itself the ConfigManager key holding the Adjust token, for example
     * "adjust_event_token_activate"; names without that prefix are rejected.
     */
    fun sendKeyEvent(eventName: String) {
        if (!eventName.startsWith("adjust_event_token_")) {
            Log.i(ws.TAG, "AdjustManager.sendEvent invalid eventName=[${eventName}]")
            return
        }

        val token = ConfigManager.getString(eventName)
        // A missing or blank token stops here, so nothing reaches Adjust or analytics.
        if (token.isNullOrBlank()) {
            Log.i(ws.TAG, "AdjustManager.sendEvent error: no event token")
            return
        }

        val adjustEvent = AdjustEvent(token)
        Adjust.trackEvent(adjustEvent)

        // The analytics copy is built after Adjust.trackEvent, so a JSON failure cannot stop the
        // Adjust event.
        try {
            val properties = JSONObject()
            properties.put("adjust_event_name", eventName)
            properties.put("adjust_event_token", token)

            ThinkingDataManager.trackInternalEvent("ws_app_send_adjust_event", properties)
        } catch (ignored: Exception) {
        }

        Log.i(ws.TAG, "AdjustManager.sendEvent eventName=[${eventName}] token=[${token}]")
    }

    private fun sendActivate() {
        // Returns only when no activity has resumed yet and none is current; onAdjustResumed calls
        // this again once one appears.
        if (!hasFirstResumed && AppManager.getCurrentActivity() == null) return

        // 激活
        if (!Settings.getBoolean(Settings.ID.ACTIVATION_ADJUST.toString())) {
            sendKeyEvent("adjust_event_token_activate")
            // Set whether or not sendKeyEvent sent anything, so activation is attempted only once
            // while this flag persists.
            Settings.putBoolean(Settings.ID.ACTIVATION_ADJUST.toString(), true)
        }
    }

    /**
     * Fires for the keys registered in init; both parameters are re-bound whichever key changed.
     */
    override fun onSPChanged(key: Settings.ID) {
        Log.i(ws.TAG, "----- AdjustManager.onSPChanged  key=[${key}]")
        bindCallbackParams()
    }

    /**
     * Values are read from Settings on every call, so each binding uses the latest stored ids.
     */
    private fun bindCallbackParams() {
        Adjust.addSessionCallbackParameter(
            "activate_id",
            Settings.getString(Settings.ID.USER_ID.toString())
        )
        Adjust.addSessionCallbackParameter(
            "ta_distinct_id",
            Settings.getString(Settings.ID.THINKING_DATA_ID.toString())
        )
    }

    /**
     * Because of the adjustResumed guard, the forced call from init and a later activity resume
     * produce a single Adjust.onResume.
     */
    private fun onAdjustResumed() {
        if (!adjustResumed) {
            Adjust.onResume()
            adjustResumed = true
        }
        // The resume init forces before any activity exists is not the first resume.
        if (!hasFirstResumed && AppManager.getCurrentActivity() != null) {
            sendActivate()
            hasFirstResumed = true
        }
    }

    /**
     * A pause without an earlier resume does nothing.
     */
    private fun onAdjustPaused() {
        if (adjustResumed) {
            Adjust.onPause()
            adjustResumed = false
        }
    }

    /**
     * Only pause and resume are used. When one activity pauses and the next resumes, Adjust is
     * paused and then resumed again.
     */
    class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            onAdjustPaused()
        }

        override fun onActivityResumed(activity: Activity) {
            onAdjustResumed()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
