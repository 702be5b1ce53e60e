/*
 * Checks, under Robolectric with a backend stub started once for the class, that an Adjust
 * attribution reaches the game's OperationListener, the stored Adjust id, the account binding and
 * a ThinkingData event. The test registers a listener, then pumps the main looper until both the
 * callback and the binding have arrived, and reads the ThinkingData log lines as JSON. It then
 * pulls the attribution listener out of Adjust's static config by reflection and feeds it a
 * network-only attribution, to check that a null cost is tracked as 0.0.
 */
package com.bribetec.wssdk.adjust

import android.os.Looper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.OnAttributionChangedListener
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.OperationListener
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The first session's attribution reaches the game, ThinkingData and the account binding; missing fields are tracked (cost as 0.0). */
@RunWith(RobolectricTestRunner::class)
class AdjustAttributionTest {
    companion object {
        private lateinit var server: BackendServer
        @JvmStatic @BeforeClass fun up() { server = BackendServer.start(18089) }
        @JvmStatic @AfterClass fun down() = server.stop()
    }

    @Test
    fun attributionGoesToListenerTrackingAndBinding() {
        val got = mutableListOf<String>()
        ws.setOperationListener(object : OperationListener {
            // The callback may come from a different thread than the test's, so the list is only
            // touched under its own lock.
            override fun onAttributionChanged(jsonAttributionInfo: String) { synchronized(got) { got.add(jsonAttributionInfo) } }
        })
        val adid = ID("ADJUST_ID")
        val bound = ID("ACCOUNT_BIND_ADJUST_ID")
        // Polls up to 100 rounds, each advancing the main looper by 200 ms of looper time and then
        // sleeping 50 ms of real time, so that both posted work and background work can finish; it
        // stops early once the callback and the bound id both exist.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (synchronized(got) { got.isNotEmpty() } && Settings.getString(bound).isNotEmpty()) break
            Thread.sleep(50)
        }
        // The JSON handed to the game carries the Organic source and empty strings for the absent
        // campaign, adgroup and ad names.
        assertEquals(listOf("""{"mediaSource":"Organic","campaignName":"","adgroupName":"","adName":""}"""), got)
        assertEquals(Adjust.getAdid(), Settings.getString(adid))
        assertEquals(Adjust.getAdid(), Settings.getString(bound))
        val event = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
            .single { it.optString("#event_name") == "ws_app_adjust_attribution" }.getJSONObject("properties")
        assertEquals("Organic", event.get("app_media_source"))
        assertEquals(Adjust.getAdid(), event.get("app_media_ad_id"))
        assertEquals(0.0, event.getDouble("app_media_cost_amount"), 0.0) // NaN cost -> 0.0

        // an attribution with only a network (cost and the other fields null) is tracked too, with cost 0.0
        val config = Adjust::class.java.getDeclaredField("config").apply { isAccessible = true }.get(null)
        val listener = config.javaClass.getDeclaredField("onAttributionChangedListener").apply { isAccessible = true }
            .get(config) as OnAttributionChangedListener
        listener.onAttributionChanged(AdjustAttribution().apply { network = "n1" })
        val noCost = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
            .filter { it.optString("#event_name") == "ws_app_adjust_attribution" }.map { it.getJSONObject("properties") }
            .single { it.get("app_media_source") == "n1" }
        assertEquals(0.0, noCost.getDouble("app_media_cost_amount"), 0.0)
    }

    /**
     * Settings keys are the enum constants' string form; valueOf throws for a name that is not in
     * Settings.ID.
     */
    private fun ID(name: String) = Settings.ID.valueOf(name).toString()
}
