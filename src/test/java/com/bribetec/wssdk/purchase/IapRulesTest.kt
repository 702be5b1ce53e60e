/*
 * Checks purchase rules without a store connection: cutting a developer payload to 64 chars,
 * reading vid from it, mapping billing results to ws purchase states, and the JSON built for the
 * game and for analytics. Private IAPManager members are reached by reflection. The verify helper
 * feeds one 200 answer straight into IAPManagerVerifyCallback. It returns the verifyState the
 * internal listener gets and whether a retry was logged.
 */
package com.bribetec.wssdk.purchase

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bribetec.wssdk.ws
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.jvm.internal.Ref

/** The rules purchases and their verification rest on: payload limits, purchase state and JSON forms, verify answers. */
@RunWith(RobolectricTestRunner::class)
class IapRulesTest {
    /**
     * Purchase JSON with only order, product and token, and an empty signature.
     */
    private fun purchase(order: String, product: String = "gems_100") =
        InternalPurchaseInfo("s", Purchase("{\"orderId\":\"$order\",\"productId\":\"$product\",\"purchaseToken\":\"t\"}", ""), null)

    @Test
    fun developerPayloadIsCutTo64() {
        val m = IAPManager::class.java.getDeclaredMethod("getValidDeveloperPayload", String::class.java)
        m.isAccessible = true
        val cut = { p: String? -> m.invoke(IAPManager, p) as String }
        // 17 chars before the x's, 45 x's and the closing quote and brace make 64.
        val p64 = "{\"vid\":\"v1\",\"k\":\"" + "x".repeat(45) + "\"}"
        assertEquals(64, p64.length)
        // At 64 the payload fits and comes back whole.
        assertEquals(p64, cut(p64))
        // One more x makes 65, so only the vid object is kept.
        assertEquals("{\"vid\":\"v1\"}", cut(p64.replace("x\"}", "xx\"}")))
        // The whole JSON would be 70 chars and so would the vid object, so the bare 60-char vid is
        // returned.
        assertEquals("a".repeat(60), cut("{\"vid\":\"" + "a".repeat(60) + "\"}"))
        // A vid too long even alone is cut to 64 chars.
        assertEquals("b".repeat(64), cut("{\"vid\":\"" + "b".repeat(100) + "\"}"))
        // Non-JSON over 64 chars and null both give an empty payload.
        assertEquals("", cut("c".repeat(65)))
        assertEquals("", cut(null))
    }

    @Test
    fun payloadGivesVid() {
        val json = purchase("o1").apply { setPayload("{\"vid\":\"v9\",\"n\":1}") }
        assertEquals("v9 {\"vid\":\"v9\",\"n\":1}", "${json.vid} ${json.developerPayload}")
        // A non-JSON payload becomes the vid and is wrapped as a vid object.
        val bare = purchase("o2").apply { setPayload("gold_100") }
        assertEquals("gold_100 {\"vid\":\"gold_100\"}", "${bare.vid} ${bare.developerPayload}")
        // JSON with no vid key falls back to the productId.
        assertEquals("gems_100", purchase("o3").apply { setPayload("{\"n\":1}") }.vid)
    }

    @Test
    fun purchaseStateAndJsonForms() {
        val info = IapPurchaseInfo()
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // An OK result maps PURCHASED and PENDING across, and billing state 0 maps to PURCHASING.
        val states = listOf(Purchase.PurchaseState.PURCHASED, Purchase.PurchaseState.PENDING, 0).map {
            info.updatePurchaseState(ok, it); info.purchaseState
        }
        // A non-OK response code gives FAILED whatever the billing state.
        info.updatePurchaseState(BillingResult.newBuilder().setResponseCode(1).build(), Purchase.PurchaseState.PURCHASED)
        assertEquals(listOf(ws.PurchaseState.PURCHASED, ws.PurchaseState.PENDING, ws.PurchaseState.PURCHASING,
            ws.PurchaseState.FAILED), states + info.purchaseState)

        info.apply { productId = "vip_weekly"; vid = "v1"; productType = "subs"; orderId = "o1"; purchaseToken = "t" }
        val out = info.buildJSONObject()
        assertEquals(setOf("productId", "productType", "state", "errorCode", "verifyState", "quantity", "orderId",
            "purchaseTime", "isRestore", "isAcknowledged", "isAutoRenewed", "expiredTime", "isExpired",
            "developerPayload"), out.keys().asSequence().toSet())
        // The subs type is written as 1, and the FAILED state left above is written as 2.
        assertEquals("1 2 o1", "${out["productType"]} ${out["state"]} ${out["orderId"]}")
        val td = info.buildTDData()
        // Analytics keys are snake_case, and the purchase token is left out.
        assertEquals("v1 subs o1 false", "${td["vid"]} ${td["product_type"]} ${td["transaction_id"]} ${td.has("purchase_token")}")
    }

    /** Feeds one backend answer to the verify callback; returns the verifyState reported and whether a retry ran. */
    private fun verify(order: String, errCode: Int, retries: Int): String {
        var state = -1
        IAPManager.setInternalIapListener(object : IAPManager.InternalIAPListener {
            override fun onInitialized() {}
            override fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?) {}
            override fun onPurchasesUpdated(result: Int, purchaseInfoList: List<IapPurchaseInfo>?, isRestore: Boolean) {
                purchaseInfoList?.firstOrNull()?.let { state = it.verifyState }
            }
            override fun onSubsStatus(result: Int, purchaseInfoList: List<IapPurchaseInfo>?) {}
        })
        // The test expects one more retry at 19 and none at 20.
        val info = purchase(order).apply { totalRetryCount = retries }
        val request = Request.Builder().url("http://127.0.0.1/").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body("{\"err_code\":$errCode}".toResponseBody()).build()
        // Built directly so onResponse can be called with a made-up 200 response and no network.
        IAPManagerVerifyCallback(JSONObject(), info, Ref.BooleanRef(), Ref.BooleanRef().apply { element = true }, Ref.IntRef())
            .onResponse(OkHttpClient().newCall(request), response)
        // Runs any work onResponse posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        // A retry is seen only through its log line.
        val retried = ShadowLog.getLogsForTag(ws.TAG).any { it.msg.startsWith("IAP.retryVerify orderId=[$order]") }
        return "$state $retried"
    }

    @Test
    fun verifyAnswers() {
        // 2000 verifies, and 74003 fails and marks the order as verified invalid.
        assertEquals("${ws.PurchaseVerifyState.VERIFIED} false", verify("ok", 2000, 0))
        assertEquals("${ws.PurchaseVerifyState.FAILED} false", verify("bad", 74003, 0))
        assertTrue(IAPManager.isOrderHasVerifiedInvalid("bad"))
        // 77001 leaves verification not started and retries only below the limit.
        assertEquals("${ws.PurchaseVerifyState.NOT_START} true", verify("busy", 77001, 19))
        assertEquals("${ws.PurchaseVerifyState.NOT_START} false", verify("last", 77001, 20))
    }
}
