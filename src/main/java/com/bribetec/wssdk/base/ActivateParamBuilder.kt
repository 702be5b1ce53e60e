/*
 * Assembles a JSON payload describing the app and device for an activation request: package and
 * version, OS, model, locale, SIM operator, screen metrics, Android ID and a send time. It also
 * keeps a random per-install identifier in Settings, creating it on first use, so repeated builds
 * report the same identifier.
 */
package com.bribetec.wssdk.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONObject

object ActivateParamBuilder {

    fun build(context: Context): JSONObject {
        val params = JSONObject()
        params.put("identifier", getIdentifier())
        params.put("app_name", context.packageName)
        // Sent as a string; falls back to "0" when the package info lookup throws.
        params.put("app_version", getAppVersionCode(context).toString())
        params.put("package_name", context.packageName)
        params.put("os_name", "Android")
        params.put("os_version", android.os.Build.VERSION.RELEASE)
        params.put("device_info", Build.MODEL)
        // Language and country joined with a dash, e.g. "en-US"; an empty country gives "en-".
        params.put("locale", context.resources.configuration.locale.language + "-" + context.resources.configuration.locale.country)
        params.put("mnc", getMncSim(context))
        params.put("manufacturer", Build.MANUFACTURER)
        params.put("api_level", Build.VERSION.SDK_INT.toString())
        val displayMetrics = context.resources.displayMetrics
        // Screen fields are omitted entirely when the metrics report a zero width or height, so
        // receivers must treat them as optional.
        if (displayMetrics.widthPixels > 0 && displayMetrics.heightPixels > 0) {
            params.put("physical_size", getPhysicalSize(context).toString())
            params.put("dpi", displayMetrics.densityDpi.toString())
            params.put("resolution", displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels)
        }
        params.put("android_id", getAndroidID(context))
        // Unix time in whole seconds, not milliseconds.
        params.put("timestamp", System.currentTimeMillis() / 1000)

        return params
    }

    private fun getAppVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    private fun getPhysicalSize(context: Context): Double {
        val displayMetrics = context.resources.displayMetrics
        // Diagonal in pixels divided by 160 × density, which is roughly the density dpi; e.g.
        // 1080x2400 at density 2.625 gives 2631.8 / 420 ≈ 6.27 inches.
        return sqrt((displayMetrics.heightPixels.toDouble()).pow(2.0) + (displayMetrics.widthPixels.toDouble()).pow(2.0)) / (DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density)
    }

    fun getMncSim(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            // simOperator holds the MCC+MNC digits; when the SIM is not ready, and when any
            // exception is thrown, the result is the empty string.
            if (manager.simState == TelephonyManager.SIM_STATE_READY) {
                return manager.simOperator
            }
            return ""
        } catch (e: Exception) {
            return ""
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String? {
        return android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    }

    fun getIdentifier(): String {
        var id = com.bribetec.wssdk.base.Settings.getString(
            com.bribetec.wssdk.base.Settings.ID.ACTIVATION_IDENTIFIER.toString(),
            ""
        )
        // An empty or missing stored value means first use, so a new UUID is generated and
        // persisted with apply, and later calls return that same value.
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            com.bribetec.wssdk.base.Settings.edit()
                .putString(com.bribetec.wssdk.base.Settings.ID.ACTIVATION_IDENTIFIER.toString(), id).apply()
        }
        return id
    }

}
