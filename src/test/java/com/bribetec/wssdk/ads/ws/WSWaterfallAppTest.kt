/*
 * Writes a remote config whose ws_ads_config has one waterfall per network, each with a floor
 * price, and sets its path as a system property before the backend stub starts. The test waits
 * until the WS rewarded manager has taken that template. It then starts MainActivity so that its
 * resume begins the autofill, and waits for five loads. Finally it shows home_r five times and
 * expects one revenue per network, ordered by price. Events are read from ThinkingData log lines,
 * keeping only those whose mediation is WS.
 */
package com.bribetec.wssdk.ads.ws

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.waitUntil
import com.bribetec.wssdk.ws
import com.obsalia.merge.love.story.makeover.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** A ws_ads_config from the remote-config template, one waterfall per network, loads and shows through each adapter. */
@RunWith(RobolectricTestRunner::class)
class WSWaterfallAppTest {
    companion object {
        /**
         * Maps each network name to its floor price; the price divided by 1000 is the expected
         * revenue, so Admob's 50 gives 0.05.
         */
        val nets = listOf("Admob" to 50, "Mintegral" to 40, "Pangle" to 30, "UnityAds" to 20, "Vungle" to 10)
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            val backup = JSONArray()
            val cfg = JSONObject().put("tag", "ws_t")
            for ((n, p) in nets) {
                // Each network gets its own waterfall_list_<name>, holding a single entry with its
                // platform, app id, pid and price.
                cfg.put("waterfall_list_$n", JSONArray().put(JSONObject().put("platform", n).put("app_id", "app_$n").put("pid", "pid_$n").put("price", p)))
                // The backup list refers to those waterfalls by id, with one ad unit, ws_<name>,
                // for each.
                backup.put(JSONObject().put("ad_unit_id", "ws_$n").put("waterfall_id", "waterfall_list_$n"))
            }
            // A fill cap of 5 matches the five loads the test waits for.
            cfg.put("config_list", JSONArray().put(JSONObject().put("max_fill_count", 5).put("wf_config_backup", backup)))
            File("target/ws_remote_config.json").writeText(JSONObject().put("ws_ads_config", cfg.toString()).toString())
            System.setProperty("wsstub.remote_config", "target/ws_remote_config.json")
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }


    /**
     * Only events with mediation name WS are kept, so MAX loads and revenues from the same run are
     * not counted.
     */
    private fun events(name: String) = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
        .filter { it.optString("#event_name") == name }.map { it.getJSONObject("properties") }
        .filter { it.getString("ad_mediation_name") == "WS" }

    @Test
    fun eachNetworkLoadsAndShowsWithItsFloorPriceRevenue() {
        val wsRewarded = AdsManager.getWSWaterfallManager(ws.ADType.RewardVideo)!!
        waitUntil("template fetched", 10000) { wsRewarded.configTag == "ws_t" } // the boot's fetch of the template
        Robolectric.buildActivity(MainActivity::class.java).setup() // the resume starts the autofill
        waitUntil("five loaded", 10000) { events("ws_app_ad_loaded").size == 5 }
        assertEquals(nets.map { it.first }.toSet(), events("ws_app_ad_loaded").map { it.getString("ad_network_name") }.toSet())
        assertTrue(ws.isAdReady("home_r"))
        // the best-priced ready waterfall shows first; refills wait 2 s of looper time, which never pass here
        repeat(5) { ws.showAd("home_r"); ShadowLooper.idleMainLooper() }
        waitUntil("five revenues", 10000) { events("ws_app_ad_revenue").size == 5 }
        // The order is checked as well as the values: revenues must come highest price first, in
        // the same order as nets.
        assertEquals(nets.map { it.first to it.second / 1000.0 },
            events("ws_app_ad_revenue").map { it.getString("ad_network_name") to it.getDouble("ad_revenue") })
    }
}
