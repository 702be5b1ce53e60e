/*
 * Tracks app-wide state for the SDK: init stores the Application, records install and launch
 * identifiers in Settings, registers activity lifecycle callbacks, starts a network monitor and
 * opens a background thread for external callbacks. The foreground Activity is held as a weak
 * reference. onActivityResumed sets it and onActivityPaused clears it, and getCurrentActivity
 * falls back to a reflection lookup when it is empty. Network reachability is kept as a Settings
 * flag that the monitor rewrites and isNetworkAvailable reads. Each resume, and each matching
 * network that becomes available, re-triggers Activator and AdsManager.startAutoFill, so init has
 * to run before the other members are used.
 */
package com.bribetec.wssdk.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.utils.ExceptionUtils
import com.bribetec.wssdk.ws

import java.lang.ref.WeakReference
import java.util.UUID

object AppManager {
    /**
     * Set only by init; the network callback and buildRequest elsewhere dereference it with !!, so
     * they depend on init having run first.
     */
    var application: Application? = null
        private set

    /**
     * Weak so a finished Activity can still be collected; null while no Activity is resumed, which
     * makes getCurrentActivity fall back to reflection.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Both stay null until the end of init, and sendExternalCallback posts nothing before then.
     */
    private var externalCallbackThread:HandlerThread? = null
    private var externalCallbackHandler:Handler? = null

    fun init (application: Application) {
        this.application = application

        // 保存安装token
        if (Settings.getString(Settings.ID.INSTALL_SESSION_ID.toString(), "").isBlank()) Settings.edit().putString(Settings.ID.INSTALL_SESSION_ID.toString(), UUID.randomUUID().toString()).apply()

        // 保存启动session
        Settings.edit().putLong(Settings.ID.LAUNCH_TIME.toString(), System.currentTimeMillis()).apply()
        Settings.edit().putString(Settings.ID.LAUNCH_SESSION_ID.toString(), UUID.randomUUID().toString()).apply()
        // Every init call writes a fresh launch session id and launch time and increments the
        // launch counter: a stored 4 becomes 5, and a missing counter reads as 0, so the first
        // launch stores 1.
        val launchSeq = Settings.getInt(Settings.ID.LAUNCH_SEQ.toString(), 0)
        Settings.edit().putInt(Settings.ID.LAUNCH_SEQ.toString(), launchSeq + 1).apply()

        // 注册生命周期回调
        application.registerActivityLifecycleCallbacks(LifecycleCallbacks())

        // 启动监听网络状态
        startNetworkMonitor()

        // 获取当前Activity
        val currentActivity = getCurrentActivity()
        // On a first init the stored reference is still null, so this value comes from the
        // reflection lookup. UMP and auto-fill start here only if it found an Activity; otherwise
        // they wait for onActivityResumed.
        this.currentActivity = if (currentActivity != null) WeakReference(currentActivity) else null
        if (this.currentActivity != null) {

            // begin auto check UMP status
            Activator.initUMP()

            // Start auto-fill
            AdsManager.startAutoFill()
        }

        // begin external callback thread
        externalCallbackThread = HandlerThread("externalCallback")
        // The thread must be started before its looper is read; the Handler on that looper runs
        // every posted callback on this one background thread, in post order.
        externalCallbackThread!!.start()
        val looper: Looper = externalCallbackThread!!.looper
        externalCallbackHandler = Handler(looper)
    }

    // get current activity
    fun getCurrentActivity(): Activity? {

        // Returns the resumed Activity recorded by the lifecycle callbacks while it is still
        // alive; otherwise it returns the reflection result, which may also be null.
        val activity = currentActivity?.get()
        if (activity != null) return activity

        return getActivity()
    }

    /**
     * Reads the stored flag instead of querying ConnectivityManager; it defaults to true when
     * nothing has been written yet, before startNetworkMonitor runs.
     */
    fun isNetworkAvailable():Boolean {
        return Settings.getBoolean(Settings.ID.NETWORK_STATUS.toString(), true)
    }

    private fun startNetworkMonitor() {
        // The cast to the non-null ConnectivityManager type throws if application is null, so this
        // needs init to have set it.
        val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        // init network flag
        Log.d(ws.TAG, "AppManager.network=[${isInternetAvailable(application!!)}]")
        // Seeds the flag from the current active network before the callback is registered, so
        // reads right after init reflect the state at that moment.
        Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), isInternetAvailable(application!!)).apply()

        // Transport types in one request are alternatives: any Wi-Fi or cellular network with
        // internet matches. onLost writes false only when no matching network is left.
        connectivityManager.registerNetworkCallback(networkRequest, object : ConnectivityManager.NetworkCallback() {
            // Holds each matching network reported available and not yet lost; it lives inside the
            // callback object, so only these two callbacks touch it.
            private val availableNetworks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                Log.i(ws.TAG, "Network Available")
                availableNetworks.add(network)
                // Runs for every matching network that appears, so Wi-Fi followed by cellular
                // triggers activation and auto-fill twice.
                Activator.activate(application!!)
                Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), true)
                    .apply()

                // Start auto-fill
                AdsManager.startAutoFill()
            }

            override fun onLost(network: Network) {
                Log.i(ws.TAG, "Network Connection lost")
                availableNetworks.remove(network)
                // With Wi-Fi and cellular both up, losing Wi-Fi leaves one network in the set and
                // the flag stays true; losing the last one writes false.
                Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), availableNetworks.isNotEmpty())
                    .apply()
            }
        }
        )
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Judges only the system's active network. It returns true when that network has a Wi-Fi,
        // cellular or Ethernet transport, without checking the internet capability, and unlike the
        // callback request it counts Ethernet.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        return if (capabilities != null) {
            // 检查是否为 Wi-Fi、Cellular 或 Ethernet 网络
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            false
        }
    }

    internal fun sendExternalCallback(runnable: Runnable) {
        // The safe call drops the runnable when init has not created the handler yet. The catch
        // logs any Exception so a failing callback does not escape into the shared thread's
        // looper.
        externalCallbackHandler?.post {
            try { runnable.run() } catch (e:Exception) { ExceptionUtils.logException("ws.app.sendExternalCallback", e) }
        }
    }

    class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
        override fun onActivityStarted(activity: Activity) {
        }
        override fun onActivityResumed(activity: Activity) {

            // Every resume replaces the reference and re-runs the UMP check and auto-fill, so both
            // are triggered again on each return to the foreground.
            currentActivity = WeakReference(activity)

            // begin auto check UMP status
            Activator.initUMP()

            // Start auto-fill
            AdsManager.startAutoFill()
        }
        override fun onActivityPaused(activity: Activity) {
            // Cleared on any pause, so between a pause and the next resume getCurrentActivity
            // relies on the reflection lookup.
            currentActivity = null
        }
        override fun onActivityStopped(activity: Activity) {
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
        override fun onActivityDestroyed(activity: Activity) {
        }
    }


    /**
     * 通过反射获取当前活动的Activity对象
     */
    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun getActivity(): Activity? {
        // Reads the framework's ActivityThread records and returns the Activity of the first
        // record whose paused field is false, in the map's iteration order. Any exception along
        // the way, such as a missing field, is swallowed and yields null.
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
            val activitiesField = activityThreadClass.getDeclaredField("mActivities")
            activitiesField.isAccessible = true

            @Suppress("UNCHECKED_CAST")
            val activities = activitiesField.get(activityThread) as Map<Any, Any>
            for (activityRecord in activities.values) {
                val activityRecordClass: Class<*> = activityRecord::class.java
                val pausedField = activityRecordClass.getDeclaredField("paused")
                pausedField.isAccessible = true
                if (!pausedField.getBoolean(activityRecord)) {
                    val activityField = activityRecordClass.getDeclaredField("activity")
                    activityField.isAccessible = true

                    return activityField[activityRecord] as Activity
                }
            }
        } catch (e: Exception) {}

        return null
    }

}
