/*
 * Wraps Firebase Analytics and Remote Config in a singleton. init must run first: it creates the
 * Remote Config instance, starts an activating fetch, subscribes to real-time updates, and then
 * stores the analytics app instance ID in Settings asynchronously. A successful fetch and a pushed
 * update both lead into onConfigUpdated. On the main thread, that method records the sync time,
 * refreshes sampling and ads config, and notifies the external listener. hasFetched and
 * externalListener are shared, so a listener registered after the first fetch is still called once
 * when it is registered.
 */
package com.bribetec.wssdk.firebase

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.bribetec.wssdk.RemoteConfigListener
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.SamplingHandler
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.ExceptionUtils
import com.bribetec.wssdk.ws
import org.json.JSONObject

object FirebaseManager {

    /**
     * Receives onRemoteConfigUpdated on each config update; only one listener is kept, and a later
     * call replaces it.
     */
    private var externalListener: RemoteConfigListener? = null
    /**
     * Set only when a fetchAndActivate completes successfully and never reset afterwards.
     */
    private var hasFetched = false

    internal fun setExternalListener(listener: RemoteConfigListener) {
        this.externalListener = listener
        // Replays the update to a listener registered after the first successful fetch, so it does
        // not have to wait for the next change.
        if (hasFetched) {
            AppManager.sendExternalCallback { externalListener?.onRemoteConfigUpdated() }
        }
    }

    /**
     * Null until init runs initRemoteConfig, so getValue returns null for every key before then.
     */
    var remoteConfig: FirebaseRemoteConfig? = null
        private set

    val configSettings: FirebaseRemoteConfigSettings = remoteConfigSettings {
        // Cached values younger than 3600 seconds (one hour) are served instead of fetching again.
        minimumFetchIntervalInSeconds = 3600
    }

    fun init(context: Context) {
        Log.i(ws.TAG, "FirebaseManager.init")
        // An exception thrown synchronously while setting up is only logged rather than passed to
        // the caller.
        try {
            initRemoteConfig()
            FirebaseAnalytics.getInstance(context).appInstanceId.addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result.let { appInstanceId ->
                        Log.i(ws.TAG, "firebase.appInstanceId: $appInstanceId")
                        // Null or blank IDs are skipped, which leaves any previously stored ID in
                        // Settings.
                        if (!appInstanceId.isNullOrBlank()) {
                            Settings.edit()
                                .putString(
                                    Settings.ID.FIREBASE_APP_INSTANCE_ID.toString(),
                                    appInstanceId
                                )
                                .apply()
                        }
                    }
                } else {
                    Log.e(ws.TAG, "firebase.appInstanceId: error", it.exception)
                }
            }
        } catch (e: Exception) {
            Log.i(ws.TAG, "FirebaseManager.init.failed")
        }
    }

    fun setUserId(userId: String) {
        Log.i(ws.TAG, "firebase.setUserId=[$userId]")
        FirebaseAnalytics.getInstance(AppManager.application as Context).setUserId(userId)
    }

    fun logEvent(context: Context, event: String, params: Bundle) {
        Log.i(ws.TAG, "firebase.logEvent=[$event] params=[$params]")
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue? {
        return remoteConfig?.getValue(key)
    }

    private fun initRemoteConfig() {
        Log.i(ws.TAG, "firebase.initRemoteConfig")
        remoteConfig = Firebase.remoteConfig
        remoteConfig?.setConfigSettingsAsync(configSettings)
        val context = AppManager.application as Context
        // Optional bundled defaults from res/xml/remote_config_defaults.xml
        val resId =
            context.resources?.getIdentifier("remote_config_defaults", "xml", context.packageName)
        // getIdentifier returns 0 when the resource is absent, and resId is null when resources is
        // null; in either case no defaults are set.
        if (resId != null && resId > 0) {
            Log.i(ws.TAG, "firebase.remoteConfig set default id=[${resId}]")
            remoteConfig?.setDefaultsAsync(resId)
        }
        val fetchStartTime = System.currentTimeMillis()
        remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
            Log.i(ws.TAG, "firebase.remoteConfig.OnCompleteListener")
            if (task.isSuccessful) {
                hasFetched = true
                onConfigUpdated()
            }
            // Tracking also runs for failed fetches, with status false, and its exceptions are
            // only logged.
            try {
                // Elapsed time in seconds; for example, 1500 ms gives 1.5.
                val cost = (System.currentTimeMillis() - fetchStartTime).toDouble() / 1000
                ThinkingDataManager.trackInternalEvent("ws_app_remote_config_updated", JSONObject().apply {
                    put("platform", "firebase")
                    put("action", "fetch")
                    put("cost", cost)
                    put("status", task.isSuccessful)
                })
            } catch (e: Exception) {
                Log.d(ws.TAG, "firebase.remoteConfig.OnCompleteListener: error", e)
            }
        }
        remoteConfig?.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // A pushed update is only fetched; it is activated before anyone re-reads the config.
                remoteConfig?.activate()?.addOnCompleteListener { onConfigUpdated() }
                try {
                    ThinkingDataManager.trackInternalEvent("ws_app_remote_config_updated", JSONObject().apply {
                        put("platform", "firebase")
                        put("action", "update")
                        // Pushed updates are reported with a fixed cost of 0 and status true.
                        put("cost", 0)
                        put("status", true)
                    })
                } catch (e: Exception) {
                    Log.d(ws.TAG, "firebase.remoteConfig.OnConfigUpdate.onUpdate: ", e)
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                Log.d(ws.TAG, "firebase.remoteConfig.OnConfigUpdate.onError: ", error)
            }
        })
        Log.i(ws.TAG, "firebase.initRemoteConfig.end")
    }

    internal fun onConfigUpdated() {
        // Posted to the main looper so that the settings write, the downstream refreshes and the
        // external callback run on the main thread, whichever thread completed the task.
        Handler(Looper.getMainLooper()).post {
            try {
                Log.i(ws.TAG, "-- firebase.onConfigUpdated.start  externalListener=[$externalListener]")
                // The sync time is stored before sampling and ads re-read the activated values; an
                // exception in any step skips the remaining steps and is logged.
                Settings.edit().putLong(Settings.ID.FIREBASE_REMOTE_CONFIG_LAST_SYNC_TIME.toString(), System.currentTimeMillis()).apply()
                SamplingHandler.updateSamplingConfig()
                AdsManager.updateConfig()
                AppManager.sendExternalCallback { externalListener?.onRemoteConfigUpdated() }
            } catch (e: Exception) {
                ExceptionUtils.logException("firebase.onConfigUpdated", e)
            }
        }
    }
}
