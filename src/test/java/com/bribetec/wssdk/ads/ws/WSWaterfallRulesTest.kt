package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.app.Application
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ws
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** WSOriginWaterfallConfig's priority price and WSWaterfallAdImp's walk down the pids (no SDK boot). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WSWaterfallRulesTest {
    private fun config(items: String) = WSOriginWaterfallConfig().apply {
        initFromConfig("waterfall_list_t", "t", ws.ADType.RewardVideo, JSONArray(items))
    }

    @Test
    fun priorityPriceIsPercentOrAbsoluteElseTheFloor() {
        val c = config("""[{"pid":"a","price":2,"extra_value":"10%"},{"pid":"b","price":2,"extra_value":"3.5"},
            {"pid":"c","price":2},{"pid":"d","price":2,"extra_value":"x"}]""")
        assertEquals(listOf(2.2, 3.5, 2.0, 2.0), c.pidList!!.map { Math.round(it.priorityPrice * 1e6) / 1e6 })
        // a wf_config extra_value recomputes only pids whose priority is still their floor
        c.updatePriorityPrice("50%")
        assertEquals(listOf(2.2, 3.5, 3.0, 3.0), c.pidList!!.map { Math.round(it.priorityPrice * 1e6) / 1e6 })
    }

    @Test
    fun failedPidMovesToTheNextWithinThePriceRange() {
        val c = config("""[{"platform":"Mintegral","pid":"m50","price":50},{"platform":"Mintegral","pid":"m40","price":40},
            {"platform":"Mintegral","pid":"m30","price":30},{"platform":"Mintegral","pid":"m20","price":20}]""")
        c.minPrice = 25.0
        c.maxPrice = 45.0
        val calls = mutableListOf<String>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InternalAdsListener::class.java)) { _, m, a ->
            (a?.get(0) as? AdInfo)?.let { calls += "${m.name} ${it.networkPlacement} ${it.revenue}" }
        } as InternalAdsListener
        val imp = WSWaterfallAdImp(c, Robolectric.buildActivity(Activity::class.java).get(), listener)
        imp.loadAd("unit")
        ShadowLooper.idleMainLooper()
        // the stand-ins always fill: the adapter's failure report reaches the imp, its listener, by hand
        imp.onAdLoadFailed(AdInfo().apply { networkPlacement = "m40" })
        ShadowLooper.idleMainLooper()
        imp.onAdLoadFailed(AdInfo().apply { networkPlacement = "m30" })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("onAdLoaded m40 0.04", "onAdLoaded m30 0.03", "onAdLoadFailed m30 null"), calls)
    }
}
