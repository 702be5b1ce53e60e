/*
 * Checks a MAX banner end to end on the game's activity, and the retry of a MaxBannerAd after a
 * failed load. The first test finds the MaxAdView by walking the decor view tree. It then drives
 * show, position, hide, refresh and destroy through ws, reading gravity and margins from the
 * RelativeLayout that holds the banner. Revenue reports are counted from ThinkingData log lines
 * for tu home_b. The second test builds the banner directly with a listener backed by an
 * AdSession, then drives its load and failure callbacks by hand.
 */
package com.bribetec.wssdk.ads

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.ads.applovin.MaxBannerAd
import com.bribetec.wssdk.ws
import com.obsalia.merge.love.story.makeover.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A MAX banner on the game's activity. */
@RunWith(RobolectricTestRunner::class)
class MaxBannerTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun revenueReports() = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
        .count { it.optString("#event_name") == "ws_app_ad_revenue" && it.getJSONObject("properties").optString("ad_tu_id") == "home_b" }

    /**
     * Depth-first search that returns the first MaxAdView in child order, or null if none lies
     * under the group.
     */
    private fun find(group: ViewGroup): MaxAdView? = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOfOrNull { it as? MaxAdView ?: (it as? ViewGroup)?.let(::find) }

    @Test
    fun bannerShownMovedHiddenRefreshedAndDestroyed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(activity.isApplovinInitialized)
        ws.loadAd("Banner", "home_b")
        idle()
        // The banner sits in its own RelativeLayout: the box's gravity sets where it is placed,
        // and the banner's margins set its offset.
        val banner = find(activity.window.decorView as ViewGroup)!!
        val box = banner.parent as RelativeLayout
        val density = activity.resources.displayMetrics.density
        // After the load the banner is placed at the bottom but stays GONE until showAd.
        assertEquals(Gravity.BOTTOM, box.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertEquals(View.GONE, banner.visibility)
        ws.showAd("home_b")
        assertEquals(View.VISIBLE, banner.visibility)

        ws.setAdViewPosition("home_b", ws.ADPosition().apply { vertical = ws.ADPositionVertical.CENTER; dpOffsetY = 10 })
        assertEquals(Gravity.CENTER_VERTICAL, box.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        // dpOffsetY is in dp, so 10 dp at density 2.0 gives a 20 px top margin; without dpWidth
        // the width stays MATCH_PARENT.
        assertEquals((10 * density).toInt(), (banner.layoutParams as RelativeLayout.LayoutParams).topMargin)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.layoutParams.width)
        // In the JSON form, vertical 1 gives TOP and horizontal 2 gives RIGHT; dpWidth 320 at
        // density 1.5 gives 480 px.
        ws.setAdViewPosition("home_b", """{"vertical":1,"horizontal":2,"dpWidth":320}""")
        assertEquals(Gravity.TOP, box.gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertEquals(Gravity.RIGHT, box.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals((320 * density).toInt(), banner.layoutParams.width)

        // Its revenue is reported when it is hidden, stops refreshing and is destroyed, not when paid.
        assertEquals(0, revenueReports())
        ws.hideAdView("home_b")
        assertEquals(View.GONE, banner.visibility)
        assertEquals(1, revenueReports())
        // Starting auto refresh reports nothing; stopping it reports the second revenue.
        ws.startAdViewAutoRefresh("home_b")
        ws.stopAdViewAutoRefresh("home_b")
        assertEquals(2, revenueReports())
        ws.destroyAdView("home_b")
        assertNull(banner.parent)
        assertEquals(3, revenueReports())
        // The AppLovin log line names the destroyed banner's MAX unit and shows that auto refresh
        // was off when it was destroyed.
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").any { it.msg == "destroy BANNER adUnitId=[max_banner_unit] autoRefresh=false" })
    }

    @Test
    fun bannerLoadsAgainAfterAFailedLoad() {
        val listener = AppLovinManager.InternalMaxAdListener(AdSession("retry_unit", ws.ADType.Banner, null))
        val banner = MaxBannerAd("retry_unit", Robolectric.buildActivity(Activity::class.java).setup().get(), listener, listener)
        banner.loadAd("retry_unit")
        idle()
        // The failure callback, called directly after a successful load, has to clear readiness so
        // that the next loadAd fills the banner again.
        banner.onAdLoadFailed("retry_unit", MaxError(204, "No fill")) // MAX reports a failed refresh
        assertFalse(banner.isReady())
        banner.loadAd("retry_unit")
        idle()
        assertTrue(banner.isReady())
    }
}
