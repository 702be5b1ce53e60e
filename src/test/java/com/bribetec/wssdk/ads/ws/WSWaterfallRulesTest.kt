package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.app.Application
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.adapters.AdmobAdapter
import com.bribetec.wssdk.ads.ws.adapters.MintegralAdapter
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** WSOriginWaterfallConfig's priority price, WSWaterfallAdImp's walk down the pids, the adapters' reports and the manager's config (no SDK boot). */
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

    private fun recorder(calls: MutableList<String>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InternalAdsListener::class.java)) { _, m, a ->
        (a?.get(0) as? AdInfo)?.let { calls += "${m.name} ${it.networkName}" }
    } as InternalAdsListener

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Test
    fun unloadablePidsFailLikeALoadFailure() {
        val calls = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // a platform with no adapter: the walk goes on to the next pid; with none left the listener hears the failure
        WSWaterfallAdImp(config("""[{"platform":"Nope","pid":"n","price":50},{"platform":"Mintegral","pid":"m","price":40}]"""),
            activity, recorder(calls)).loadAd("u1")
        WSWaterfallAdImp(config("""[{"platform":"Nope","pid":"n","price":50}]"""), activity, recorder(calls)).loadAd("u2")
        WSWaterfallAdImp(config("""["x"]"""), activity, recorder(calls)).loadAd("u3") // no pid at all
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("onAdLoadFailed Nope", "onAdLoadFailed null", "onAdLoaded Mintegral"), calls)
    }

    @Test
    fun adaptersReportReadinessAndEachEventOnce() {
        val calls = mutableListOf<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Admob: an ad that fails to show (here: one already shown) is dropped and no longer ready
        val admob = AdmobAdapter()
        admob.loadRewardedAd(AdInfo().apply { networkPlacement = "r" }, activity, recorder(calls))
        admob.loadInterstitialAd(AdInfo().apply { networkPlacement = "i" }, activity, recorder(calls))
        ShadowLooper.idleMainLooper()
        (field(admob, "rewaredAd") as RewardedAd).show(activity) {}
        (field(admob, "interstitialAd") as InterstitialAd).show(activity)
        admob.showRewardedAd(AdInfo(), activity, recorder(calls))
        admob.showInterstitialAd(AdInfo(), activity, recorder(calls))
        assertEquals(listOf(false, false), listOf(admob.isRewardedAdReady(), admob.isInterstitialAdReady()))
        // Mintegral interstitial: the SDK reports the campaign, then the video; the video's end, then the close
        calls.clear()
        val mintegral = MintegralAdapter()
        mintegral.loadInterstitialAd(AdInfo(), activity, recorder(calls))
        val sdk = field(field(mintegral, "interstitialHandler")!!, "listener") as InterstitialVideoListener
        sdk.onLoadSuccess(null)
        ShadowLooper.idleMainLooper() // the stand-in: video loaded
        sdk.onAdShow(null)
        sdk.onVideoComplete(null)
        sdk.onAdClose(null, null)
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdClosed"), calls.map { it.substringBefore(' ') })
    }

    @Test
    fun managerOutlivesAMalformedConfigAndAnEmptyRetryList() {
        val app = RuntimeEnvironment.getApplication()
        Settings.init(app)
        @Suppress("UNCHECKED_CAST")
        val remote = ConfigManager::class.java.getDeclaredField("configValueMap").apply { isAccessible = true }
            .get(null) as MutableMap<String, Any>
        val cfg = """{"tag":"t","waterfall_list_m":[{"platform":"Mintegral","pid":"m"}],
            "config_list":[{"wf_retry_interval_sec_backup":[],"wf_config_backup":[{"ad_unit_id":"u","waterfall_id":"waterfall_list_m"}]}]}"""
        remote["ws_ads_config"] = cfg.substring(0, 60) // cut short
        val manager = WSAdsWaterfallManager(app, ws.ADType.RewardVideo)
        remote["ws_ads_config"] = cfg
        manager.initConfig() // a later fetch brings the whole config
        assertEquals("t", manager.configTag)
        // its waterfall fails once: the retry waits the longest interval instead of reading the empty list
        (field(manager, "backupAdWaterfallList") as List<*>).map { it as WSAdsWaterfall }.single().onAdLoadFailed(AdInfo())
        ShadowLooper.idleMainLooper()
    }
}
