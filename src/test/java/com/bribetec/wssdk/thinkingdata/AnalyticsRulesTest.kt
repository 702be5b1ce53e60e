/*
 * Tests the SamplingHandler sampling rules, the prefix filter on app super properties, and the
 * time-zone and language user properties, checking what ends up in ThinkingData. The companion's
 * setup runs once for the class: it writes the prefix into ConfigManager's live value map before
 * the app starts, points the remote config at an empty JSON file and starts a backend server. Each
 * sampling test pins the score and the config and then rereads it through sampling(). The
 * user-property tests read back the properties of the last matching "ThinkingData" log line.
 */
package com.bribetec.wssdk.thinkingdata

import cn.thinkingdata.analytics.TDAnalytics
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Rules under events, properties, sampling and locale changes. Sampling configs and td_app_property_prefix are put where ConfigManager
 * keeps ws_config.json's values (the shipped file sets neither); the remote-config template has neither.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {
    companion object {
        /**
         * Reflection gives the private configValueMap object itself, not a copy, so a put or
         * remove here is seen by the next ConfigManager read.
         */
        @Suppress("UNCHECKED_CAST")
        val config = ConfigManager.javaClass.getDeclaredField("configValueMap").apply { isAccessible = true }
            .get(ConfigManager) as MutableMap<String, Any>
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            // The "app_" prefix is what appPropertiesKeepOnlyPrefixedKeys relies on: with it,
            // app_a is kept and b is dropped.
            config["td_app_property_prefix"] = "app_" // before the app (and ThinkingDataManager) starts
            System.setProperty("wsstub.remote_config", File.createTempFile("rcfg", ".json").apply { writeText("{}") }.path)
            // One server on the fixed port 18089 serves every test in the class, and down() stops
            // it after the last one.
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /**
     * Pins the device's sampling score at 0.5, so each rule's outcome depends only on its rate.
     * The tests expect an event kept only when 0.5 is below the rate: 0.6 keeps it, while 0.5, 0.4
     * and 0.2 drop it. A null json removes the key, and updateSamplingConfig rereads the map
     * either way.
     */
    private fun sampling(json: String?) {
        Settings.putFloat(Settings.ID.DATA_SAMPLING_SCORE.name, 0.5f)
        if (json == null) config.remove("data_sampling_config") else config["data_sampling_config"] = json
        SamplingHandler.updateSamplingConfig()
    }

    /**
     * Asks shouldTrackEvent for each name in turn and keeps the answers in the same order.
     */
    private fun tracked(vararg events: String) = events.map { SamplingHandler.shouldTrackEvent(it) }

    @Test
    fun keepListAndKeepPrefixStopTheSearch() {
        // a_keep hits the first entry's keep list and a_vip_1 its keep prefix, so both are tracked
        // even though the rate-0 "a_" entry after it would drop them. a_other reaches that rate-0
        // entry and is dropped.
        sampling("""{"config_list":[{"keep_event_list":["a_keep"],"keep_event_prefix":"a_vip_"},""" +
            """{"sampling_event_prefix":"a_","sampling_rate":0}]}""")
        assertEquals(listOf(true, true, false), tracked("a_keep", "a_vip_1", "a_other"))
    }

    @Test
    fun firstSamplingMatchDecidesByScoreBelowRate() {
        // e1 first matches rate 0.6, and 0.5 < 0.6 keeps it. e2 first matches the second entry,
        // where 0.5 is not below 0.4. e3 matches only the prefix at 0.5, and 0.5 is not below 0.5.
        // x matches no entry and is tracked.
        sampling("""{"config_list":[{"sampling_event_list":["e1"],"sampling_rate":0.6},""" +
            """{"sampling_event_list":["e1","e2"],"sampling_rate":0.4},{"sampling_event_prefix":"e","sampling_rate":0.5}]}""")
        assertEquals(listOf(true, false, false, true), tracked("e1", "e2", "e3", "x"))
    }

    @Test
    fun lastGoodConfigReusedWhenRemoteHasNoneAndBrokenConfigResets() {
        // A version-3 config with rate 0.2 for game_event, then no config: e stays dropped (0.5 ≥
        // 0.2), and the super properties keep version 3 and sampling_rate_game 0.2. Unparsable
        // JSON then resets to version 0, rate 1.0, and e is tracked.
        sampling("""{"version":3,"config_list":[{"name":"game_event","sampling_event_list":["e"],"sampling_rate":0.2}]}""")
        sampling(null)
        assertEquals(listOf(false), tracked("e"))
        assertEquals(3, TDAnalytics.getSuperProperties().getInt("sampling_version_code"))
        assertEquals(0.2, TDAnalytics.getSuperProperties().getDouble("sampling_rate_game"), 1e-6)
        sampling("{broken")
        assertEquals(listOf(true), tracked("e"))
        assertEquals(0, TDAnalytics.getSuperProperties().getInt("sampling_version_code"))
        assertEquals(1.0, TDAnalytics.getSuperProperties().getDouble("sampling_rate_game"), 0.0)
    }

    @Test
    fun appPropertiesKeepOnlyPrefixedKeys() {
        ws.setLogStaticSuperProperty("""{"app_a":1,"b":2}""")
        assertTrue(TDAnalytics.getSuperProperties().has("app_a"))
        assertFalse(TDAnalytics.getSuperProperties().has("b"))
    }

    /**
     * The properties object of the last log line that has the key is the newest value. If no line
     * has it, last() throws and the test fails.
     */
    private fun userProperty(key: String): String {
        ThinkingDataManager.setUserProperty()
        return ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg).getJSONObject("properties") }
            .last { it.has(key) }.getString(key)
    }

    @Test
    fun timeZoneString() {
        // +05:30 is expected as "UTC+0530": a sign, then two-digit hours and minutes with no
        // colon. -03:30 works the same way with a minus sign.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        assertEquals("UTC+0530", userProperty("app_time_zone"))
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"))
        assertEquals("UTC-0330", userProperty("app_time_zone"))
    }

    @Test
    fun languageKeepsTheScriptOnlyForZh() {
        // Only Chinese keeps its script subtag ("zh-Hans"). zh-CN has no script and gives "zh",
        // and the region is dropped from every tag.
        for ((tag, language) in listOf("zh-Hans-CN" to "zh-Hans", "zh-CN" to "zh", "en-US" to "en")) {
            Locale.setDefault(Locale.forLanguageTag(tag))
            assertEquals(language, userProperty("language"))
        }
    }
}
