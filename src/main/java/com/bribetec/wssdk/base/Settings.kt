/*
 * Settings is a process-wide key-value store for SDK state, backed by one private
 * SharedPreferences file, with per-key change callbacks. init must run first: it opens the file,
 * creates the listener map and registers a preference-change callback. Callers read and write
 * through typed getters and putters keyed by plain strings, normally an ID name. Components call
 * addSPChangeListener with the IDs they watch, and each write to a watched key calls back
 * onSPChanged with that ID.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bribetec.wssdk.ws

object Settings {

    /**
     * The kind of value an ID is stored as, so callers can pick the matching getter; reading a key
     * with the wrong typed getter makes SharedPreferences throw ClassCastException.
     */
    enum class Type {
        STRING,
        INTEGER,
        LONG,
        FLOAT,
        BOOLEAN
    }

    /**
     * Each constant's name is its preference key, because the change callback matches by "$id" ==
     * key; renaming a constant orphans data already stored under the old name.
     */
    enum class ID(private val settingType: Type) {
        INSTALL_SESSION_ID(Type.STRING),
        LAUNCH_SEQ(Type.INTEGER),
        LAUNCH_TIME(Type.LONG),
        LAUNCH_SESSION_ID(Type.STRING),
        ACTIVATION_IDENTIFIER(Type.STRING),
        ACTIVATION_TOKEN(Type.STRING),
        ACTIVATION_LAST_VERSION_CODE(Type.INTEGER),
        ACTIVATION_LAST_VERSION_NAME(Type.STRING),
        ACTIVATION_FIRST_TIMESTAMP(Type.LONG),
        ACTIVATION_ADJUST(Type.BOOLEAN),
        USER_ID(Type.STRING),
        USER_LOGIN_ID(Type.STRING),
        TD_DISTINCT_ID(Type.STRING),
        TD_DEVICE_ID(Type.STRING),
        GOOGLE_AD_ID(Type.STRING),
        ANDROID_ID(Type.STRING),
        FIREBASE_APP_INSTANCE_ID(Type.STRING),
        FIREBASE_REMOTE_CONFIG_LAST_SYNC_TIME(Type.INTEGER),
        FIREBASE_FCM_TOKEN(Type.STRING),
        ADJUST_ID(Type.STRING),
        THINKING_DATA_ID(Type.STRING),
        DATA_SAMPLING_LAST_CONFIG(Type.STRING),
        DATA_SAMPLING_VERSION_CODE(Type.INTEGER),
        DATA_SAMPLING_SCORE(Type.FLOAT),
        DATA_SAMPLING_RATE_SDK(Type.FLOAT),
        DATA_SAMPLING_RATE_GAME(Type.FLOAT),
        ACCOUNT_BIND_GOOGLE_AD_ID(Type.STRING),
        ACCOUNT_BIND_ANDROID_ID(Type.STRING),
        ACCOUNT_BIND_FIREBASE_APP_INSTANCE_ID(Type.STRING),
        ACCOUNT_BIND_ADJUST_ID(Type.STRING),
        ACCOUNT_BIND_THINKING_DATA_ID(Type.STRING),
        NETWORK_STATUS(Type.BOOLEAN),

        // ads config block --- begin:
        ADS_CONFIG_TAG(Type.STRING),
        ADS_REWARD_FILL_ECPM_FIRST(Type.FLOAT),
        ADS_REWARD_FILL_COUNT(Type.INTEGER),
        ADS_REWARD_FILL_ECPM_AVG(Type.FLOAT),
        ADS_REWARD_FILL_ECPM_LIST(Type.STRING),
        ADS_REWARD_MAIN_WATERFALL_INDEX(Type.INTEGER),
        ADS_CONFIG_TAG_INTERSTITIAL(Type.STRING),
        ADS_INTERSTITIAL_FILL_ECPM_FIRST(Type.FLOAT),
        ADS_INTERSTITIAL_FILL_COUNT(Type.INTEGER),
        ADS_INTERSTITIAL_FILL_ECPM_AVG(Type.FLOAT),
        ADS_INTERSTITIAL_FILL_ECPM_LIST(Type.STRING),
        ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX(Type.INTEGER),
        ADS_INTERSTITIAL_AUTO_FILL_ENABLE(Type.BOOLEAN),
        WS_ADS_CONFIG_TAG(Type.STRING),
        WS_ADS_CONFIG_TAG_INTERSTITIAL(Type.STRING),
        // ads config block --- end
        IAP_PURCHASE_INFO(Type.STRING),
        IAP_PURCHASE_INFO_SUBS(Type.STRING),
        IAP_ORDERS_HAS_VERIFIED_INVALID(Type.STRING),
    }


    interface SPChangedListener {
        fun onSPChanged(key: ID)
    }

    private lateinit var sp: SharedPreferences
    /**
     * Maps each listener to the IDs it watches; guarded by synchronizing on the map itself.
     */
    private lateinit var spChangedListenerMap: HashMap<SPChangedListener, List<ID>>
    /**
     * Must run before any other member, since sp and the map are lateinit and throw if read first;
     * a second call clears all listeners and registers another callback.
     */
    fun init(context: Context) {
        sp = context.getSharedPreferences("ws_settings", Context.MODE_PRIVATE)
        spChangedListenerMap = HashMap()
        sp.registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
            Log.i(ws.TAG, "Settings.OnSharedPreferenceChangeListener: key=[$key]]")
            synchronized(spChangedListenerMap) {
                // notify every listener whose key list holds the changed key
                HashMap(spChangedListenerMap).run {
                    keys.filter {
                        get(it)!!.any { id -> "$id" == key }
                    }.forEach {
                        // A null key, as some platform versions send on clear(), matches no ID in
                        // the filter, so this line is only reached with a valid ID name.
                        it.onSPChanged(ID.valueOf(key!!))
                    }
                }
            }
        }
    }
    /**
     * Registering the same listener again replaces its key list rather than adding to it.
     */
    fun addSPChangeListener(listener: SPChangedListener, keysList: List<ID>) {
        synchronized(spChangedListenerMap) {
            spChangedListenerMap[listener] = keysList
        }
    }

    /**
     * Use one editor to batch several writes into a single apply.
     */
    fun edit(): SharedPreferences.Editor {
        return sp.edit()
    }

    /**
     * A missing key yields defValue, so the !! holds.
     */
    fun getString(key: String, defValue: String = ""): String {
        return sp.getString(key, defValue)!!
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        return sp.getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long = 0): Long {
        return sp.getLong(key, defValue)
    }

    fun getFloat(key: String, defValue: Float = 0f): Float {
        return sp.getFloat(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return sp.getBoolean(key, defValue)
    }

    /**
     * Each put call makes its own editor and applies it asynchronously, firing the change callback
     * once per key.
     */
    fun putString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    fun putFloat(key: String, value: Float) {
        sp.edit().putFloat(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }


}
