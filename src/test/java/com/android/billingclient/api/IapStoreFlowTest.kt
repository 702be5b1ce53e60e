package com.android.billingclient.api

import android.content.Context
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.purchase.IAPManager
import com.bribetec.wssdk.purchase.IapListener
import com.bribetec.wssdk.waitUntil
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Verification, acknowledge / consume (queued one at a time) and subscription status,
 * with purchases that this test puts in the store (in this package, as test code only) and the
 * backend stand-in (verify -> 74003, query -> expired).
 */
@RunWith(RobolectricTestRunner::class)
class IapStoreFlowTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = BackendServer.start(BackendServer.configuredPort(Paths.get("src/main/assets/ws_config.json")))
        }

        @AfterClass @JvmStatic
        fun stopBackend() = server.stop()
    }

    private val calls = CopyOnWriteArrayList<String>()


    private fun hold(type: String, order: String, product: String) = PlayStore.held(type).add(Purchase(
        "{\"orderId\":\"$order\",\"productId\":\"$product\",\"purchaseToken\":\"tok-$order\",\"purchaseTime\":1}", "sig"))

    private fun held(type: String, order: String) = PlayStore.held(type).find { it.orderId == order }

    private fun acked(type: String, order: String) = held(type, order)!!.isAcknowledged

    private fun verifies(order: String) = ShadowLog.getLogsForTag("ws").count { it.msg == "IAP.verify orderId=[$order]" }

    @Test
    fun storeFlow() {
        waitUntil("billing and activation", 10000) {
            IAPManager.isInitialized() && Settings.getString(Settings.ID.ACTIVATION_TOKEN.toString()).isNotEmpty()
        }
        ws.setIapListener(object : IapListener {
            override fun onInitialized() {}
            override fun onQueryGoods(errorCode: Int, jsonProductIds: String?) {}
            override fun onPurchase(errorCode: Int, jsonPurchaseInfo: String?) { calls += "purchase $errorCode $jsonPurchaseInfo" }
            override fun onSubsStatus(errorCode: Int, jsonPurchaseInfo: String?) { calls += "subs $errorCode $jsonPurchaseInfo" }
        })
        waitUntil("first restore", 10000) { calls.isNotEmpty() }
        hold("inapp", "GPA.1", "gems_100")
        hold("inapp", "GPA.2", "remove_ads_once")
        hold("inapp", "GPA.4", "gems_100")
        hold("subs", "GPA.3", "vip_weekly")

        // Restore hands each unacknowledged purchase to verification; 74003 reports it FAILED
        ws.restorePurchase()
        for (order in listOf("GPA.1", "GPA.2", "GPA.3", "GPA.4")) waitUntil("verify $order", 10000) {
            calls.any { it.startsWith("purchase 0 [") && it.contains("\"orderId\":\"$order\"") && it.contains("\"verifyState\":2") }
        }
        // the order is kept as invalid in the settings file a restart reads, and not verified again
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("ws_settings", Context.MODE_PRIVATE)
            .getString(Settings.ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString(), "")
        assertEquals(setOf("GPA.1", "GPA.2", "GPA.3", "GPA.4"), JSONArray(stored).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() })
        val restores = { ShadowLog.getLogsForTag(ws.TAG).count { it.msg.startsWith("IAP.restorePurchase.queryPurchasesAsync: productType=[subs]") } }
        val before = restores()
        ws.restorePurchase()
        waitUntil("restore done", 10000) { restores() > before }
        assertEquals(listOf(1, 1, 1, 1), listOf("GPA.1", "GPA.2", "GPA.3", "GPA.4").map { verifies(it) })

        // Action 0 consumes unless the id ends with _once (acknowledge); subs are always
        // acknowledged. Each queue sends one request at a time, a repeated finish included.
        ws.finishPurchase("GPA.1", 0)
        ws.finishPurchase("GPA.1", 0)
        ws.finishPurchase("GPA.4", 0)
        ws.finishPurchase("GPA.2", 0)
        ws.finishPurchase("GPA.2", 0)
        ws.finishPurchase("GPA.3", 2)
        assertEquals(null, held("inapp", "GPA.1"))
        assertTrue(acked("inapp", "GPA.2"))
        assertFalse(held("inapp", "GPA.4") == null || acked("subs", "GPA.3"))
        waitUntil("GPA.4 consumed, GPA.3 acknowledged", 10000) { held("inapp", "GPA.4") == null && acked("subs", "GPA.3") }
        assertEquals(listOf("GPA.1", "GPA.4"), PlayStore.past("inapp").map { JSONObject(it.originalJson).getString("orderId") })
        assertTrue(acked("inapp", "GPA.2"))

        // The held, acknowledged subscription is checked with the backend on restore: expired
        ws.restorePurchase()
        val checked = { it: String -> it.startsWith("subs 0 [") && it.contains("GPA.3") }
        waitUntil("subs status", 10000) { calls.any(checked) }
        val status = JSONArray(calls.first(checked).removePrefix("subs 0 "))
        assertEquals(1, status.length())
        val subs = status.getJSONObject(0)
        assertEquals("vip_weekly GPA.3 1 true", "${subs["productId"]} ${subs["orderId"]} ${subs["productType"]} ${subs["isExpired"]}")
        assertTrue(subs.getLong("expiredTime") > 0)
        // Each reported purchase reaches the listener once, with no fallback answer after it
        assertTrue("$calls", calls.zipWithNext().none { (a, b) -> a == b && a.startsWith("purchase 0 [{") })
    }
}
