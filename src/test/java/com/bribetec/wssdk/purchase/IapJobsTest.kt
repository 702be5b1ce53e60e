package com.bribetec.wssdk.purchase

import android.os.Looper
import com.bribetec.wssdk.ws
import com.obsalia.merge.love.story.makeover.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

/** In-app purchases as the game calls them on ws, against the store that never takes money. One boot. */
@RunWith(RobolectricTestRunner::class)
class IapJobsTest {
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : IapListener {
        override fun onInitialized() { calls += "init" }
        override fun onQueryGoods(errorCode: Int, jsonProductIds: String?) { calls += "goods $errorCode $jsonProductIds" }
        override fun onPurchase(errorCode: Int, jsonPurchaseInfo: String?) { calls += "purchase $errorCode $jsonPurchaseInfo" }
        override fun onSubsStatus(errorCode: Int, jsonPurchaseInfo: String?) { calls += "subs $errorCode $jsonPurchaseInfo" }
    }

    /** The next listener call (callbacks run on the SDK's callback thread), "none" after 5 s. */
    private fun next(): String {
        val end = System.currentTimeMillis() + 5000
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return if (calls.isEmpty()) "none" else calls.removeAt(0)
    }

    private fun goods(call: String): Map<String, String> {
        assertTrue(call, call.startsWith("goods 0 "))
        val array = JSONArray(call.removePrefix("goods 0 "))
        return (0 until array.length()).associate { array.getJSONObject(it).let { o -> o.getString("productId") to o.toString() } }
    }

    @Test
    fun iapJobs() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(IAPManager.isInitialized())

        // onInitialized, after the restore query has started; the restore then reports nothing
        ws.setIapListener(listener)
        assertEquals("init", next())
        assertTrue(ShadowLog.getLogsForTag(ws.TAG).any { it.msg == "IAP.restorePurchase" })
        assertEquals("purchase 0 []", next())

        // Both lists merged into one answer computed from the catalog; unknown ids are absent
        ws.queryGoods("[\"gems_100\",\"no_such\"]", "[\"vip_weekly\"]")
        val both = goods(next())
        assertEquals(setOf("gems_100", "vip_weekly"), both.keys)
        assertEquals("{\"productId\":\"gems_100\",\"productType\":0,\"localizedTitle\":\"100 Gems\"," +
            "\"localizedDescription\":\"A pouch of 100 gems\",\"formattedPrice\":\"$0.99\",\"price\":0.99," +
            "\"currencyCode\":\"USD\",\"currencySymbol\":\"$\"}", both["gems_100"])
        assertEquals("{\"productId\":\"vip_weekly\",\"productType\":1,\"localizedTitle\":\"VIP Weekly\"," +
            "\"localizedDescription\":\"Daily gems and no ads, renewed every week\",\"formattedPrice\":\"$2.99\"," +
            "\"price\":2.99,\"currencyCode\":\"USD\",\"currencySymbol\":\"$\"}", both["vip_weekly"])
        // malformed JSON for one list still queries the other
        ws.queryGoods("[\"gems_100\"", "[\"vip_weekly\"]")
        assertEquals(setOf("vip_weekly"), goods(next()).keys)

        // The flow is launched with the payload, the user is not charged
        ws.startPurchase("remove_ads_once", 0, "{\"vid\":\"v1\"}")
        assertEquals("purchase 1 []", next())
        assertTrue(ShadowLog.getLogsForTag("Billing").any {
            it.msg.startsWith("purchase flow products=[remove_ads_once]") && it.msg.contains("profile={\"vid\":\"v1\"}")
        })

        // Current purchases answer once per product type; restore answers once
        ws.queryCurrentPurchase()
        assertEquals("purchase 0 []", next())
        assertEquals("purchase 0 []", next())
        ws.restorePurchase()
        assertEquals("purchase 0 []", next())

        // An unknown order does nothing
        ws.finishPurchase("GPA.0000-unknown", 0)
        assertEquals("none", next())
        assertTrue(ShadowLog.getLogsForTag(ws.TAG).any { it.msg.contains("orderId=[GPA.0000-unknown] not found") })
    }
}
