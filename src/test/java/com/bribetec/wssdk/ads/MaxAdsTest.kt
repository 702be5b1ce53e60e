/*
 * Runs the game's MainActivity under Robolectric through the SDK's AppLovin MAX path, recording
 * every AdsListener callback in a list. await() alternates idling the main looper with short
 * sleeps, because loads are posted to the looper while callbacks come from another thread. The
 * test loads and shows a rewarded ad and an interstitial ad. For each, it checks the callback
 * order and the ThinkingData, Firebase Analytics and Adjust log lines. It then turns the default
 * network off and checks that no load goes out.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.bribetec.wssdk.ws
import com.obsalia.merge.love.story.makeover.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** The game's ads through AppLovin MAX (the app booted from the manifest, WS has no config). */
@RunWith(RobolectricTestRunner::class)
class MaxAdsTest {
    /**
     * CopyOnWriteArrayList, because callbacks add to it from another thread while the test reads
     * it.
     */
    private val calls = CopyOnWriteArrayList<String>()

    // Callbacks arrive on the SDK's external-callback thread, loads are posted to the main looper.
    private fun await(cond: () -> Boolean) {
        // At most 500 rounds of about 10 ms, roughly 5 s, before failing with the callbacks seen
        // so far.
        repeat(500) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        throw AssertionError("timed out; callbacks $calls")
    }

    /**
     * Properties of the ThinkingData events that match both the event name and the tu id.
     */
    private fun tracked(event: String, tuId: String) = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
        .filter { it.optString("#event_name") == event && it.getJSONObject("properties").optString("ad_tu_id") == tuId }
        .map { it.getJSONObject("properties") }

    /**
     * Counts the log lines for a tag whose message contains the given text.
     */
    private fun count(tag: String, part: String) = ShadowLog.getLogsForTag(tag).count { part in it.msg }

    @Test
    fun rewardedAndInterstitialThroughMax() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ws.setAdsListener(object : AdsListener {
            override fun onAdInitialized() { calls += "init" }
            override fun onAdLoaded(tuId: String) { calls += "loaded $tuId" }
            override fun onAdLoadFailed(tuId: String) { calls += "failed $tuId" }
            override fun onAdShown(tuId: String) { calls += "shown $tuId" }
            override fun onAdShowFailed(tuId: String) { calls += "showFailed $tuId" }
            override fun onAdClosed(tuId: String) { calls += "closed $tuId" }
            override fun onAdClicked(tuId: String) { calls += "clicked $tuId" }
            override fun onUserRewarded(tuId: String) { calls += "rewarded $tuId" }
        })
        await { "init" in calls }

        ws.loadAd("RewardVideo", "home_r")
        await { "loaded home_r" in calls }
        assertTrue(ws.isAdReady("home_r"))
        ws.logAdShouldShow("home_r")
        ws.showAd("home_r")
        await { "closed home_r" in calls }
        // The whole list is compared, so any extra callback, such as a click or a second load,
        // fails here.
        assertEquals(listOf("init", "loaded home_r", "shown home_r", "rewarded home_r", "closed home_r"), calls)
        for (e in listOf("ws_app_ad_request", "ws_app_ad_loaded", "ws_app_ad_show", "ws_app_receive_reward", "ws_app_ad_close"))
            assertEquals(e, 1, tracked(e, "home_r").size)
        assertEquals(0.001, tracked("ws_app_ad_revenue", "home_r").single().getDouble("ad_revenue"), 1e-9)
        // The same 0.001 revenue appears in ThinkingData, in Firebase Analytics under the MAX
        // rewarded unit, and in an Adjust ads01 event.
        assertEquals(1, count("FirebaseAnalytics", "\"ad_unit_name\":\"max_rewarded_unit\",\"value\":0.001"))
        assertEquals(1, count("Adjust", "\"event_token\":\"ads01\",\"revenue\":0.001"))
        // The first should-show is logged while the rewarded ad is ready, so it reports one MAX
        // fill.
        assertEquals(1, tracked("ws_app_ad_should_show", "home_r").single().getInt("ad_fill_count_max"))

        // The pool is empty now: the next should-show reports it and refills for the caller.
        ws.logAdShouldShow("home_r")
        // Index 1 is the second should-show, logged after the show emptied the pool.
        assertEquals(0, tracked("ws_app_ad_should_show", "home_r")[1].getInt("ad_fill_count"))
        await { calls.count { it == "loaded home_r" } == 2 }
        assertTrue(ws.isAdReady("home_r"))

        ws.loadAd("Interstitial", "home_i")
        await { "loaded home_i" in calls }
        ws.showAd("home_i")
        await { "closed home_i" in calls }
        assertEquals(listOf("loaded home_i", "shown home_i", "closed home_i"), calls.filter { it.endsWith("home_i") })
        for (e in listOf("ws_app_ad_request", "ws_app_ad_loaded", "ws_app_ad_show", "ws_app_ad_close", "ws_app_ad_revenue"))
            assertEquals(e, 1, tracked(e, "home_i").size)
        assertEquals(0, tracked("ws_app_receive_reward", "home_i").size)
        assertEquals(1, count("FirebaseAnalytics", "\"ad_unit_name\":\"max_interstitial_unit\",\"value\":0.001"))
        // The count is now two: one Adjust event for the rewarded revenue and one for the
        // interstitial revenue.
        assertEquals(2, count("Adjust", "\"event_token\":\"ads01\",\"revenue\":0.001"))

        // Offline (the network monitor tells the SDK): nothing loads.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        ws.loadAd("Interstitial", "shop_i")
        // Twenty idles with sleeps give any posted work time to run before the test asserts that
        // no request was tracked.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(0, tracked("ws_app_ad_request", "shop_i").size)
        assertTrue("loaded shop_i" !in calls)
    }
}
