/*
 * Boots the app with MainActivity against the backend on port 18089, then calls the
 * ConnectivityManager callbacks the SDK registered to move between offline and online. Offline,
 * ws.loadAd logs a skip and never reaches the waterfall manager. On onAvailable, exactly one new
 * activation is logged and loads go through again. Losing one network while another is still
 * available must leave AppManager reporting online.
 */
package com.bribetec.wssdk.base

import android.net.ConnectivityManager
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.waitUntil
import com.bribetec.wssdk.ws
import com.obsalia.merge.love.story.makeover.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

/** Offline, ads are not loaded; back online, activation runs again (app + MainActivity from the manifest). */
@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() { server = BackendServer.start(18089) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /**
     * Matches by substring, since the logged messages carry more text than the searched part.
     */
    private fun logs(tag: String, text: String) = ShadowLog.getLogsForTag(tag).filter { text in it.msg }

    @Test
    fun offlineStopsAdLoadsAndOnlineActivatesAgain() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup() // the ads SDK starts with the first activity
        waitUntil("booted") { Settings.getString(Settings.ID.ACTIVATION_TOKEN.name).isNotEmpty() && logs(ws.TAG, "initializeSdk OK").isNotEmpty() }
        // Robolectric's shadow exposes the registered callbacks, so calling them acts like the
        // system reporting a network change.
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        // Cleared so the counts below hold only what happens after going offline.
        ShadowLog.clear()
        ws.loadAd("RewardVideo", "net_r")
        assertTrue(logs(ws.TAG, "loadAd.skip network unavailable").isNotEmpty())
        assertTrue(logs(ws.TAG, "AdsWaterfallManager.loadAd tuId=[net_r]").isEmpty())
        callbacks.forEach { it.onAvailable(network) }
        // Exactly one, because the log was cleared while offline and only the reconnect activated.
        assertEquals(1, logs("ws", "Activator.activate() appVersion").size)
        ws.loadAd("RewardVideo", "net_r")
        assertTrue(logs(ws.TAG, "AdsWaterfallManager.loadAd tuId=[net_r]").isNotEmpty())
        // Wi-Fi lost while mobile data stays up: still online
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        // Network 2 came up before network 1 is lost, so one network is still available.
        callbacks.forEach { it.onLost(network) }
        assertTrue(AppManager.isNetworkAvailable())
    }
}
