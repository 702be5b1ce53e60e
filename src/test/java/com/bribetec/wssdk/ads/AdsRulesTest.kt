/*
 * Exercises the AdsManager and AdsWaterfallManager rules directly, with a fake mediation in place
 * of a real network. Fake ads fill or fail in a task posted to the main looper, recording each
 * load's unit, waterfall tag and uptime. The tests reach private AdsManager methods and
 * ConfigManager's static config map by reflection, and write stored fill statistics through
 * Settings. Each waterfall manager is built from an ads_config_interstitial JSON. Because the
 * waterfalls compare real elapsed time, idle() advances real time and looper time together.
 * Results are read from the fake's recordings and from ThinkingData log lines.
 */
package com.bribetec.wssdk.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_AUTO_FILL_ENABLE
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_FILL_COUNT
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_AVG
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_FIRST
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_LIST
import com.bribetec.wssdk.base.Settings.ID.ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.ADType.Banner
import com.bribetec.wssdk.ws.ADType.Interstitial
import com.bribetec.wssdk.ws.ADType.RewardVideo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The rules under the MAX ads: winner, tu ids, waterfall choice, retries, sub-configs, stored fills. */
@RunWith(RobolectricTestRunner::class)
class AdsRulesTest {
    /** A mediation whose ads fill (revenue 0.001) unless their unit is failing; records "unit:waterfall tag" and load times. */
    private class Fake(private val name: String = "FAKE", private val failing: Set<String> = emptySet(), private val revenue: Double = 0.001) : IMediation {
        /**
         * One entry per loadAd call, as "unit:tag" with the AdSession's tag; an empty tag shows as
         * "unit:".
         */
        val loads = mutableListOf<String>()
        /**
         * Uptime at each load, so tests can diff consecutive entries to get retry gaps in looper
         * milliseconds.
         */
        val times = mutableListOf<Long>()
        override fun getName() = name
        override fun initialize(context: Context, listener: IMediation.InitializationListener) {}
        override fun createAd(adType: ws.ADType, adUnitId: String, activity: Activity, listener: InternalAdsListener) = object : WsAd {
            var ready = false
            override fun loadAd(adUnitId: String) {
                // The cast presumes the listener is an AdSession; any other InternalAdsListener
                // throws ClassCastException here.
                loads += "$adUnitId:${(listener as AdSession).tag}"
                times += SystemClock.uptimeMillis()
                val info = AdInfo().also { it.mediationName = name; it.adUnitId = adUnitId; it.revenue = revenue }
                // The result is posted rather than delivered inline, so callbacks run only when
                // the test idles the main looper.
                Handler(Looper.getMainLooper()).post {
                    if (adUnitId in failing) listener.onAdLoadFailed(info) else { ready = true; listener.onAdLoaded(info) }
                }
            }
            override fun showAd() {}
            // Ready only after a successful fill has been delivered.
            override fun isReady() = ready
        }
    }

    /**
     * Writing a key into this map changes what ConfigManager holds for it, which lets tests swap
     * configs without a fetch.
     */
    @Suppress("UNCHECKED_CAST")
    private val config = ConfigManager::class.java.getDeclaredField("configValueMap")
        .apply { isAccessible = true }.get(null) as MutableMap<String, Any>

    /**
     * Invokes the first declared AdsManager method with that name, so overloads are not told
     * apart; AdsManager itself is passed as the receiver.
     */
    private fun private(name: String, vararg args: Any) = AdsManager::class.java.declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(AdsManager, *args)

    // The waterfalls drop a delayed load when less real time (System.nanoTime) has passed: keep both clocks in step.
    private fun idle(seconds: Long) = repeat(seconds.toInt() * 20) {
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Always clears the saved main waterfall index, and either sets or removes the first fill eCPM
     * and the eCPM list; commit writes synchronously, so the manager built next reads these
     * values.
     */
    private fun stored(first: Float?, ecpmList: String?) = Settings.edit().apply {
        remove(ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX.toString())
        if (first == null) remove(ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()) else putFloat(ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString(), first)
        if (ecpmList == null) remove(ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()) else putString(ADS_INTERSTITIAL_FILL_ECPM_LIST.toString(), ecpmList)
    }.commit()

    /**
     * Sets the interstitial ads config, then builds a manager for it; enableAutoFill comes before
     * onInitialized, and tests that turn autofill off start their loads with loadAd.
     */
    private fun manager(adsConfig: String, fake: Fake, autofill: Boolean = true): AdsWaterfallManager {
        config["ads_config_interstitial"] = adsConfig
        return AdsWaterfallManager(RuntimeEnvironment.getApplication(), fake, Interstitial)
            .apply { if (autofill) enableAutoFill(); onInitialized() }
    }

    @Before
    fun currentActivity() {
        // ws.init ran on this JVM's first Application only: tell the SDK the activity as its lifecycle callback does.
        AppManager.LifecycleCallbacks().onActivityResumed(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @Test
    fun winnerTuIdsAndAdTypes() {
        // Neither waterfall holds an ad (0 and 0): the tie goes to MAX; Banner has no WS waterfall.
        assertSame(AdsManager.getWaterfallManager(RewardVideo), private("getWinnerWaterfallManager", RewardVideo))
        assertSame(AdsManager.getWaterfallManager(Banner), private("getWinnerWaterfallManager", Banner))

        config["tu_shop_r"] = "max_shop_unit"
        assertEquals("max_shop_unit", private("convertTuToAdUnit", "shop_r"))
        assertEquals("max_shop_unit", private("convertTuToAdUnit", "tu_shop_r"))
        assertEquals("max_rewarded_unit", private("convertTuToAdUnit", "home_r"))
        assertEquals("max_interstitial_unit", private("convertTuToAdUnit", "home_I"))
        assertEquals("max_banner_unit", private("convertTuToAdUnit", "home_b"))
        assertEquals("home_x", private("convertTuToAdUnit", "home_x"))

        // An unknown suffix falls back to RewardVideo, and a bare B maps to Banner.
        assertEquals(Interstitial, private("getAdTypeFromTu", "a_I"))
        assertEquals(Banner, private("getAdTypeFromTu", "level_2_b"))
        assertEquals(RewardVideo, private("getAdTypeFromTu", "a_r"))
        assertEquals(RewardVideo, private("getAdTypeFromTu", "a_x"))
        assertEquals(Banner, private("getAdTypeFromTu", "B"))
        AdsManager.loadAd("Interstitial", "odd_r") // a loaded tu id keeps the type it was loaded with
        assertEquals(Interstitial, private("getAdTypeFromTu", "odd_r"))
    }

    @Test
    fun firstInterstitialLoadInAnyCaseStoresItsAutofill() {
        // Both the in-memory flag and the stored flag are cleared first, so a stored true can only
        // come from this load.
        AdsManager::class.java.getDeclaredField("interstitialAutoFillEnabled").apply { isAccessible = true }.setBoolean(null, false)
        Settings.edit().remove(ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString()).commit()
        AdsManager.loadAd("interstitial", "low_i")
        assertTrue(Settings.getBoolean(ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString(), false))
    }

    /**
     * Three ranged waterfalls for the main and backup choice, plus a benchmark entry that has no
     * range.
     */
    private val ladder = """{"tag":"t","wf_reward_config":[{"name":"low","ad_unit_id":"u_low","user_value":[0,0.5]},
        {"name":"mid","ad_unit_id":"u_mid","user_value":[0.5,2]},{"name":"high","ad_unit_id":"u_high","user_value":[2,9]},
        {"name":"bench","ad_unit_id":"u_bench","benchmark":true}]}"""

    @Test
    fun mainBackupAndBenchmarkChoice() {
        // No fill eCPM stored yet: only the benchmark waterfall loads.
        stored(null, null)
        val bench = Fake().also { manager(ladder, it) }
        idle(6)
        assertEquals(listOf("u_bench:benchmark"), bench.loads)

        // User value 0.3 (average of the stored eCPMs): main is the first range holding it, backup the
        // next entry, loaded once main has failed and nothing is filled.
        stored(1f, "[0.2,0.4]")
        // distinct() hides repeated retries, so only the order of first loads is checked: u_low
        // fails as main, and u_mid follows as backup.
        val byRange = Fake(failing = setOf("u_low")).also { manager(ladder, it) }
        idle(6)
        assertEquals(listOf("u_low:main", "u_mid:backup"), byRange.loads.distinct())

        // User value 5 (in "high"), but the saved main index (default 1) comes first in the list.
        stored(1f, "[5]")
        // Value 5 would select high, but the saved index 1 selects mid; failing mid makes high,
        // the next entry, the backup.
        val byIndex = Fake(failing = setOf("u_mid")).also { manager(ladder, it) }
        idle(6)
        assertEquals(listOf("u_mid:main", "u_high:backup"), byIndex.loads.distinct())
    }

    @Test
    fun retryIntervals() {
        stored(1f, "[1]")
        // Failure n waits entry n-1 of the waterfall's list, the last entry from then on; a main waterfall
        // without its own list uses the general one.
        val own = Fake(failing = setOf("u_own")).also {
            // Autofill is off, so each manager loads only from the explicit loadAd call.
            manager("""{"wf_reward_config":[{"name":"m","ad_unit_id":"u_own"}],"wf_retry_interval_sec_main":[1,2]}""", it, false)
                .loadAd("u_own", "t_i", Interstitial)
        }
        val general = Fake(failing = setOf("u_gen")).also {
            manager("""{"wf_reward_config":[{"name":"m","ad_unit_id":"u_gen"}],"wf_retry_interval_sec":[2,1]}""", it, false)
                .loadAd("u_gen", "t_i", Interstitial)
        }
        // An empty list counts as absent: the main waterfall uses the general one.
        val empty = Fake(failing = setOf("u_emp")).also {
            manager("""{"wf_reward_config":[{"name":"m","ad_unit_id":"u_emp"}],"wf_retry_interval_sec":[1],"wf_retry_interval_sec_main":[]}""", it, false)
                .loadAd("u_emp", "t_i", Interstitial)
        }
        idle(6)
        // own [1,2] gives gaps of 1 s, then 2 s, then the last entry 2 s again; general [2,1]
        // gives 2, 1, 1; the empty main list falls back to [1], giving 1, 1.
        assertEquals(listOf(1000L, 2000L, 2000L), own.times.zipWithNext { a, b -> b - a }.take(3))
        assertEquals(listOf(2000L, 1000L, 1000L), general.times.zipWithNext { a, b -> b - a }.take(3))
        assertEquals(listOf(1000L, 1000L), empty.times.zipWithNext { a, b -> b - a }.take(2))
    }

    @Test
    fun weightedSubConfigPick() {
        // Each call builds a new manager, so every pick is a fresh weighted draw.
        fun pick(list: String) = manager("""{"tag":"w","sub_config_list":$list}""", Fake(), false).subConfigTag
        assertEquals("b", pick("""[{"tag":"a","weight":0},{"tag":"b"}]""")) // a missing weight counts 1
        assertEquals("b", pick("""[{"tag":"a","weight":-2},{"tag":"b","weight":0.5}]""")) // negative counts 0
        assertEquals("a", pick("""[{"tag":"a","weight":0},{"tag":"b","weight":0}]"""))
        // Weights of 1:3 give a an expected 50 picks of 200; the 25..75 window allows for random
        // spread.
        val firsts = (1..200).count { pick("""[{"tag":"a","weight":1},{"tag":"b","weight":3}]""") == "a" }
        assertTrue("picked a $firsts of 200 at weight 1:3", firsts in 25..75)
    }

    @Test
    fun backupFirstWithoutWaterfallsLoadsTheAdUnitsOwn() {
        stored(1f, "[1]")
        // With backup_first set and no waterfall list, the ad unit id passed to loadAd is loaded
        // directly, with an empty tag.
        val own = Fake().also { manager("""{"tag":"b","backup_first":true}""", it, false).loadAd("u_own", "t_i", Interstitial) }
        assertEquals(listOf("u_own:"), own.loads)
    }

    @Test
    fun adSessionStoresFillCountAverageAndLastTenEcpm() {
        // Ten stored eCPMs, a fill count of 3 and an average of 2 set up the rolling statistics.
        stored(null, "[1,1,1,1,1,1,1,1,1,2]")
        Settings.edit().putInt(ADS_INTERSTITIAL_FILL_COUNT.toString(), 3).putFloat(ADS_INTERSTITIAL_FILL_ECPM_AVG.toString(), 2f).commit()
        // Revenue 0.006 becomes eCPM 6 (revenue times 1000); the posted fill updates Settings only
        // when the looper idles on the next line.
        AdSession("u_s", Interstitial, null).loadAd(Fake("MAX", revenue = 0.006), "s_i")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(4, Settings.getInt(ADS_INTERSTITIAL_FILL_COUNT.toString()))
        assertEquals(3.0f, Settings.getFloat(ADS_INTERSTITIAL_FILL_ECPM_AVG.toString()), 1e-5f) // (2*3 + 6) / 4
        assertEquals(6.0f, Settings.getFloat(ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()), 1e-5f)
        // The oldest of the ten entries is dropped and 6 is appended, keeping the last ten;
        // replace strips ".0" so the floats compare as integers.
        assertEquals("[1,1,1,1,1,1,1,1,2,6]", Settings.getString(ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()).replace(".0", ""))
        val loaded = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
            .single { it.optString("#event_name") == "ws_app_ad_loaded" }.getJSONObject("properties")
        // The tracked event carries the new count, 4, but the average from before this fill, 2.
        assertEquals(4, loaded.getInt("ad_interstitial_loaded_index"))
        assertEquals(2.0, loaded.getDouble("ad_interstitial_loaded_avg_ecpm"), 1e-6)
    }
}
