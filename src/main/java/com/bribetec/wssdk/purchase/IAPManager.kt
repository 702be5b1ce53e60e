/*
 * Wraps Google Play Billing for the SDK. It connects the billing client, fetches product details,
 * launches purchase flows, sends each bought order to a server verification endpoint with delayed
 * retries, and acknowledges or consumes orders when asked. Purchases come from the billing
 * listener or from restore queries, go through onPurchaseUpdated and handlePurchase, and land in
 * purchaseInfoMapToVerify and purchaseInfoMapToAck. The verify map and the per-product
 * subscription map are stored in Settings as JSON arrays, so unfinished verifications survive a
 * restart. queryGoods, startPurchase and restorePurchase return early until onInitialized has set
 * initialized, and every result reaches the SDK through the single internalIapListener.
 */
package com.bribetec.wssdk.purchase

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.HttpClient
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object IAPManager {
    /**
     * Turns on extra per-purchase logging in restorePurchase and notifySubsStatus. Nothing else
     * depends on it.
     */
    internal var DEBUG = false

    private const val VERIFY_BEFORE_REWARD = true

    /**
     * Base delay for a verification retry. startRetryVerifyDelayed multiplies it by curRetryCount
     * squared, so a count of 3 waits 10s * 9 = 90s.
     */
    private const val RETRY_INTERVAL_MILLS_VERIFY = 10 * 1000L

    /**
     * Debounce delay used by savePurchaseInfoDelay, so several failed verifications within 10s
     * produce one write of the verify map.
     */
    private const val RETRY_INTERVAL_MILLS_SAVE = 10 * 1000L
    /**
     * Base delay for reconnecting. retryInit multiplies it by retryInitCount squared: the first
     * retry waits 5s, the second 20s, the third 45s.
     */
    private const val RETRY_INTERVAL_MILLS_INIT = 5 * 1000L
    private const val RETRY_INTERVAL_MILLS_INIT_VERIFY_ALL = 20 * 1000L            // 初始化之后，尝试验证一下确认没有未验证成功的订单
    /**
     * Once an order's totalRetryCount reaches this value, onVerifyResponse removes it from the
     * verify map even when the response asked for a retry.
     */
    private const val RETRY_MAX_COUNT = 20

    // developer payload 最大长度
    private val PAYLOAD_MAX_LENGTH = 64

    /**
     * Only onInitialized sets this, and nothing sets it back to false. Once it is true, init
     * reuses the existing billingClient and just reconnects it.
     */
    private var initialized = false
    /**
     * Internal so the helper listener and callback classes can post onto the main looper. All
     * delayed retries and saves in this object go through it.
     */
    internal var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Always the same SaveRunnable instance, so removeCallbacks can cancel a pending delayed save
     * before a new one is posted.
     */
    private var savePurchaseInfoRunnable: Runnable = SaveRunnable
    /**
     * Grows by one on each retryInit and goes back to 0 in onInitialized. It drives the quadratic
     * reconnect backoff.
     */
    private var retryInitCount = 0
    /**
     * Holds one receiver only. setInternalIapListener replaces any earlier one, and every
     * notification in this object is skipped while it is null.
     */
    internal var internalIapListener: InternalIAPListener? = null
        private set
    /**
     * Cache of product info that startPurchase checks first. A hit skips the product-details query
     * and launches the flow at once.
     */
    internal val productInfoMap = HashMap<String, IapProductInfo>()
    /**
     * ProductDetails keyed by productId, filled only from OK details responses. handlePurchase
     * attaches these details to new orders, and restorePurchase queries any productId that is
     * missing here.
     */
    private val productDetailsMap = HashMap<String, ProductDetails>()
    /**
     * Orders waiting for server verification, keyed by orderId and stored under IAP_PURCHASE_INFO.
     * An entry is removed only when onVerifyResponse decides not to retry or retries are used up.
     */
    private val purchaseInfoMapToVerify = HashMap<String, InternalPurchaseInfo>()
    /**
     * Purchases that were not acknowledged when received, keyed by orderId. finishPurchase can
     * only finish orders that are present here, and the first entry for an orderId is kept.
     */
    private val purchaseInfoMapToAck = HashMap<String, InternalPurchaseInfo>()
    /**
     * Verified subscriptions keyed by productId, keeping the one with the latest expiredTime. They
     * are stored under IAP_PURCHASE_INFO_SUBS, and notifySubsStatus takes expiry data from them.
     */
    internal val purchaseInfoMapSubs = HashMap<String, InternalPurchaseInfo>()
    /**
     * Payload given at launch, keyed by productId, because the purchase callback only carries
     * product ids. A later launch of the same product overwrites it, and a consume response
     * removes it.
     */
    private val developerPayloadMap = HashMap<String, String>()
    /**
     * Collects restored purchases from both the INAPP and the SUBS query of one restorePurchase
     * call. It is cleared when a new restore starts.
     */
    private val restorePurchaseToNotifyList = mutableListOf<Purchase>()
    /**
     * FIFO queue of acknowledge requests. Only the head has a request in flight, and its response
     * callback removes it and starts the next one.
     */
    private val productInfoAckList = mutableListOf<InternalPurchaseInfo>()
    /**
     * FIFO queue of consume requests, worked the same way as productInfoAckList.
     */
    private val productInfoConsumeList = mutableListOf<InternalPurchaseInfo>()
    /**
     * These two flags are set while the matching restore query is outstanding. restorePurchase
     * refuses to start while either is true, and the last query to finish sees both false.
     */
    private var restoreInappRunning = false
    private var restoreSubsRunning = false

    /**
     * Live purchases from the billing flow enter here and are marked as not restored.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
            onPurchaseUpdated(billingResult, purchases, false)
        }

    /**
     * On OK, each purchase goes to handlePurchase, which does its own reporting. Only when nothing
     * was handed over (an error code, a cancel, or an empty or null list) does this method send a
     * summary list built from the purchases, with the billingResult code. Example: USER_CANCELED
     * with null purchases gives the listener that code and an empty list.
     */
    private fun onPurchaseUpdated(
        billingResult: BillingResult,
        purchases: MutableList<out Purchase>?,
        isRestore: Boolean
    ) {
        Log.i(
            ws.TAG,
            "IAP.purchasesUpdatedListener: billingResult=[${billingResult}], purchases=[${purchases}]"
        )
        var hasPurchase = false
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    for (purchase in it) {
                        // The flag is set before handlePurchase runs. A purchase that
                        // handlePurchase then drops, such as a pending one, still suppresses the
                        // summary below, so no notification is sent for it.
                        hasPurchase = true
                        handlePurchase(purchase, isRestore)
                    }
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
            }
        }

        if (!hasPurchase) {
            val purchaseList = mutableListOf<IapPurchaseInfo>()
            purchases?.forEach {
                val purchaseInfo = IapPurchaseInfo()
                purchaseInfo.productId = if (it.products.isNotEmpty()) it.products[0] else ""
                purchaseInfo.quantity = it.quantity
                purchaseInfo.orderId = it.orderId
                purchaseInfo.errorCode = 0
                purchaseInfo.isRestore = isRestore
                purchaseInfo.updatePurchaseState(billingResult, 0)
                purchaseList.add(purchaseInfo)
            }
            internalIapListener?.onPurchasesUpdated(
                billingResult.responseCode,
                purchaseList,
                false
            )
        }
    }

    private lateinit var billingClient: BillingClient

    /**
     * startConnection runs on every call, including the reconnects scheduled by retryInit. A new
     * client is built only while initialized is false, so repeated failed attempts each build a
     * fresh client.
     */
    fun init(context: Context) {
        Log.i(ws.TAG, "IAP.init")
        if (!isInitialized()) {
            // Pending purchases are enabled. Purchases that are not yet PURCHASED still arrive at
            // the listener, and handlePurchase filters them out.
            billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()
        }

        billingClient.startConnection(IAPManagerInitListener(context))
    }

    /**
     * Each call schedules exactly one more init and raises the counter. The third failure in a row
     * waits 5s * 3 * 3 = 45s before reconnecting.
     */
    internal fun retryInit(context: Context) {
        retryInitCount++
        val runnable = Runnable {
            init(context)
        }
        mainHandler.postDelayed(
            runnable,
            RETRY_INTERVAL_MILLS_INIT * retryInitCount * retryInitCount
        )
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * The two loads run before queryCurrentPurchase, so buildIapPurchaseInfo can find stored
     * payloads by orderId. A single retryVerifyAll follows 20s later for orders left unverified by
     * an earlier session, and then the listener is told.
     */
    fun onInitialized() {
        initialized = true
        retryInitCount = 0
        loadPurchaseInfo()
        loadPurchaseInfoSubs()
        queryCurrentPurchase()

        mainHandler.postDelayed({
            retryVerifyAll()
        }, RETRY_INTERVAL_MILLS_INIT_VERIFY_ALL)

        internalIapListener?.onInitialized()
    }

    /**
     * onInitialized is posted instead of called directly, so the listener always receives it
     * asynchronously. If the client is not connected yet, onInitialized will notify this listener
     * later through internalIapListener.
     */
    internal fun setInternalIapListener(listener: InternalIAPListener) {
        this.internalIapListener = listener
        mainHandler.post {
            if (isInitialized()) {
                listener.onInitialized()
            }
        }
    }

    /**
     * The public form wraps the SDK listener in a forwarder so it fits the narrower
     * InternalQueryGoodsListener.
     */
    fun queryGoods(
        inappProductIds: List<String>,
        subsProductIds: List<String>,
        listener: InternalIAPListener?
    ) {
        queryGoods(inappProductIds, subsProductIds, IAPManagerQueryGoodsForwarder(listener))
    }

    /**
     * Runs up to two async detail queries, INAPP and SUBS. Each done flag starts true and becomes
     * false only when its id list is non-empty, so the listener fires once, from whichever
     * response finishes last, with that response's code and the merged list. Example: inapp ids
     * only leaves the subs flag true, so the inapp response alone fires the listener. When not
     * initialized, the result is SERVICE_UNAVAILABLE with a null list.
     */
    private fun queryGoods(
        inappProductIds: List<String>,
        subsProductIds: List<String>,
        listener: InternalQueryGoodsListener?
    ) {
        if (!isInitialized()) {
            listener?.onQueryGoods(
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                null
            )
            return
        }
        Log.d(ws.TAG, "IAP.queryGoods inapp=[$inappProductIds] subs=[$subsProductIds]")

        var inappGoodsInfoResponseReceived = true
        var subsGoodsInfoResponseReceived = true
        // Shared by both response callbacks. Details are appended whatever the response code, and
        // the list is mapped to IapProductInfo when the second response arrives.
        var productDetailsList = mutableListOf<ProductDetails>()

        if (inappProductIds.isNotEmpty()) {
            inappGoodsInfoResponseReceived = false
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            inappProductIds.forEach {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                productList.add(product)
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            val productDetailsListener =
                ProductDetailsResponseListener { billingResult, inappProductDetailsList ->
                    Log.i(
                        ws.TAG,
                        "IAP.productDetailsListener: billingResult=[${billingResult}], size=[${inappProductDetailsList.size}]"
                    )
                    // Only OK responses go into productDetailsMap, so a failed query does not
                    // overwrite cached details.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        inappProductDetailsList.forEach {
                            Log.i(
                                ws.TAG,
                                "IAP.  productId=[${it.productId}] productDetails=[${it}]"
                            )
                            productDetailsMap[it.productId] = it
                        }
                    }
                    inappGoodsInfoResponseReceived = true
                    productDetailsList.addAll(inappProductDetailsList)
                    // Completion check: the listener fires only when the SUBS half is already done
                    // or was never started.
                    if (subsGoodsInfoResponseReceived) {
                        listener?.onQueryGoods(
                            billingResult.responseCode,
                            productDetailsList.map { productDetails ->
                                IapProductInfo(productDetails)
                            }
                        )
                    }
                }

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener)
        }

        if (subsProductIds.isNotEmpty()) {
            subsGoodsInfoResponseReceived = false
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            subsProductIds.forEach {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                productList.add(product)
            }
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            val productDetailsListener =
                ProductDetailsResponseListener { billingResult, subsProductDetailsList ->
                    Log.i(
                        ws.TAG,
                        "IAP.productDetailsListener: billingResult=[${billingResult}], size=[${subsProductDetailsList.size}]"
                    )
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        subsProductDetailsList.forEach {
                            Log.i(
                                ws.TAG,
                                "IAP.  productId=[${it.productId}] productDetails=[${it}]"
                            )
                            productDetailsMap[it.productId] = it
                        }
                    }
                    subsGoodsInfoResponseReceived = true
                    productDetailsList.addAll(subsProductDetailsList)
                    // Same completion check, from the SUBS side.
                    if (inappGoodsInfoResponseReceived) {
                        listener?.onQueryGoods(
                            billingResult.responseCode,
                            productDetailsList.map { productDetails ->
                                IapProductInfo(productDetails)
                            }
                        )
                    }
                }

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener)
        }

        // Both flags are still true here only when both id lists were empty. The listener then
        // gets OK with an empty list without any billing call.
        if (inappGoodsInfoResponseReceived && subsGoodsInfoResponseReceived) {
            listener?.onQueryGoods(
                BillingClient.BillingResponseCode.OK,
                emptyList()
            )
        }
    }

    /**
     * Makes two independent queries, so the listener receives two onPurchasesUpdated calls marked
     * as restore. Each reports OK whatever the real billingResult was, and these purchases are not
     * sent for verification here.
     */
    fun queryCurrentPurchase() {
        Log.d(ws.TAG, "IAP.queryCurrentPurchase")
        val inappListener = PurchasesResponseListener { billingResult, purchases ->
            val purchaseList = mutableListOf<IapPurchaseInfo>()
            for (purchase in purchases) {
                purchaseList.add(buildIapPurchaseInfo(purchase, BillingClient.ProductType.INAPP))
            }
            Log.d(ws.TAG, "IAP.queryCurrentPurchase.inapp.response size=[${purchaseList.size}]")

            internalIapListener?.onPurchasesUpdated(
                BillingClient.BillingResponseCode.OK,
                purchaseList,
                true
            )
        }
        val subsListener = PurchasesResponseListener { billingResult, purchases ->
            val purchaseList = mutableListOf<IapPurchaseInfo>()
            for (purchase in purchases) {
                purchaseList.add(buildIapPurchaseInfo(purchase, BillingClient.ProductType.SUBS))
            }
            Log.d(ws.TAG, "IAP.queryCurrentPurchase.subs.response size=[${purchaseList.size}]")

            internalIapListener?.onPurchasesUpdated(
                BillingClient.BillingResponseCode.OK,
                purchaseList,
                true
            )
        }
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(),
            inappListener
        )
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            subsListener
        )
    }

    /**
     * Requires purchase.products to be non-empty, because products[0] throws an
     * IndexOutOfBoundsException on an empty list. The result is always marked as a restore with
     * verification NOT_START.
     */
    private fun buildIapPurchaseInfo(purchase: Purchase, productType: String): IapPurchaseInfo {
        val purchaseInfo = IapPurchaseInfo()
        purchaseInfo.productId = purchase.products[0]
        purchaseInfo.productType = productType
        purchaseInfo.quantity = purchase.quantity
        purchaseInfo.orderId = purchase.orderId
        purchaseInfo.isRestore = true
        purchaseInfo.purchaseTime = purchase.purchaseTime
        purchaseInfo.verifyState = ws.PurchaseVerifyState.NOT_START
        purchaseInfo.purchaseState = purchase.purchaseState
        purchaseInfo.purchaseToken = purchase.purchaseToken
        // The payload is looked up first by orderId in the loaded verify map, then by productId
        // from the latest launch, then from the profile id stored with the purchase. A null result
        // becomes an empty string.
        val developerPayload: String?
        if (purchaseInfoMapToVerify.containsKey(purchase.orderId)) {
            developerPayload = purchaseInfoMapToVerify[purchase.orderId]?.developerPayload
        } else {
            developerPayload = if (developerPayloadMap.containsKey(purchaseInfo.productId)) {
                developerPayloadMap[purchaseInfo.productId]
            } else {
                purchase.accountIdentifiers?.obfuscatedProfileId
            }
        }
        purchaseInfo.developerPayload = developerPayload ?: ""
        return purchaseInfo
    }

    /**
     * Returns silently when not initialized or when there is no current activity. The listener
     * hears nothing in either case.
     */
    fun startPurchase(productId: String, productType: String, developerPayload: String?) {
        if (!isInitialized()) {
            return
        }
        Log.d(
            ws.TAG,
            "IAP.startPurchase productId=[${productId}] type=[${productType}] payload=[${developerPayload}]"
        )
        val activity = AppManager.getCurrentActivity()
        if (activity == null) {
            Log.w(ws.TAG, "xxx --- startPurchase activity is null")
            return
        }

        // Cached products launch at once. Otherwise the details are queried first and
        // IAPManagerStartPurchaseListener continues the purchase.
        var productInfo = productInfoMap[productId]
        if (productInfo != null) {
            startPurchase(productInfo, activity, developerPayload)
        } else {
            val inapp = mutableListOf<String>()
            val subs = mutableListOf<String>()
            // These literals match the values of BillingClient.ProductType.INAPP and SUBS. Any
            // other type leaves both lists empty, so queryGoods at once reports OK with an empty
            // list to IAPManagerStartPurchaseListener.
            when (productType) {
                "inapp" -> inapp.add(productId)
                "subs" -> subs.add(productId)
            }
            queryGoods(
                inapp, subs,
                IAPManagerStartPurchaseListener(productId, activity, developerPayload)
            )
        }
    }

    /**
     * Records the payload for the purchase callback, builds one ProductDetailsParams for the
     * product, and launches the flow. The launch result is only logged, and the outcome arrives
     * later through purchasesUpdatedListener.
     */
    internal fun startPurchase(
        productInfo: IapProductInfo,
        activity: Activity,
        developerPayload: String?
    ) {
        Log.d(
            ws.TAG,
            "IAP.startPurchaseInternal productId=[${productInfo.productId}] type=[${productInfo.productType}]"
        )
        // Stored before launch because the purchase callback can only find the payload by
        // productId. A null payload is stored as an empty string.
        developerPayloadMap[productInfo.productId] = developerPayload ?: ""
        val productDetailsParamsList = if (productInfo.productType == "inapp") {
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productInfo.productDetails)
                    .build()
            )
        } else if (productInfo.productType == "subs") {
            // A subscription needs an offer token, and the first offer is always used. With no
            // offers the flow is not launched and no listener is notified.
            val subDetails = productInfo.productDetails.subscriptionOfferDetails
            if (subDetails == null || subDetails.isEmpty()) {
                Log.w(
                    ws.TAG,
                    "xxx --- startPurchaseInternal subscriptionOfferDetails is null"
                )
                return
            }
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productInfo.productDetails)
                    .setOfferToken(productInfo.productDetails.subscriptionOfferDetails!![0].offerToken)
                    .build()
            )
        } else {
            listOf(null)
        }
        // The account id falls back to a new random UUID on each call. The fallback is not saved,
        // so two launches without a stored id send different account ids.
        var tdId = Settings.getString(Settings.ID.TD_DISTINCT_ID.toString())
        if (tdId.isBlank()) {
            tdId = UUID.randomUUID().toString()
        }
        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setIsOfferPersonalized(true)
                .setObfuscatedAccountId(tdId)
                .setObfuscatedProfileId(getValidDeveloperPayload(developerPayload)) // 字符有限制
                .build()
        // Launch the billing flow
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        Log.i(ws.TAG, "IAP.startPurchaseInternal: billingResult=[${billingResult}]")
    }

    /**
     * developer payload 最大 PAYLOAD_MAX_LENGTH 字符。
     * 超长时只保留 {"vid":...}；仍超长则只用 vid，vid 本身超长时截取。
     */
    private fun getValidDeveloperPayload(developerPayload: String?): String {
        // Example: an 80-character JSON payload with vid "abc" becomes {"vid":"abc"}, 13
        // characters. A payload without vid becomes {"vid":""}. A non-JSON payload longer than 64
        // characters makes JSONObject throw, so an empty string is returned.
        if (developerPayload == null) {
            return ""
        }
        if (developerPayload.length <= PAYLOAD_MAX_LENGTH) {
            return developerPayload
        }
        var vid = ""
        var newPayload = ""
        try {
            vid = JSONObject(developerPayload).optString("vid", "")
            val jsn = JSONObject()
            jsn.put("vid", vid)
            newPayload = jsn.toString()
            // The reduced JSON fits, so newPayload keeps the JSON form.
            if (newPayload.length <= PAYLOAD_MAX_LENGTH) {

            } else {
                // A vid of 55 to 64 characters fits alone but not inside the JSON wrapper, which
                // adds 10 characters, so the bare vid is sent. A longer vid is cut to its first 64
                // characters.
                if (vid.length <= PAYLOAD_MAX_LENGTH) {
                    newPayload = vid
                } else {
                    newPayload = vid.substring(0, PAYLOAD_MAX_LENGTH)
                }
            }
            Log.d(ws.TAG, "IAP.getValidDeveloperPayload newPayload=[${newPayload}]")
        } catch (e: Exception) {
            Log.w(
                ws.TAG,
                "IAP.setDeveloperPayload e=[${e}] developerPayload=[${developerPayload}]"
            )
        }
        return newPayload
    }

    /**
     * Accepts only PURCHASED orders with at least one product whose orderId has not been marked
     * invalid. It gives the order a new random taskId, saves it to the verify map before verifying
     * so a restart can pick it up again, registers it for acknowledgement, and passes it on.
     */
    internal fun handlePurchase(
        purchase: Purchase,
        isRestore: Boolean
    ) {
        if (purchase.products.size == 0) {
            return
        }
        // Pending and other non-PURCHASED states are dropped without any notification. A later
        // callback, or a restore query that reports the order as PURCHASED, brings it back.
        if (purchase.purchaseState != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            return
        }
        val orderId = purchase.orderId
        // Orders that earlier got error code 74003 from verification are stored in Settings and
        // ignored from then on.
        if (isOrderHasVerifiedInvalid(orderId)) {
            return
        }
        val taskId = UUID.randomUUID().toString()
        val purchaseInfo = InternalPurchaseInfo(
            taskId,
            purchase,
            productDetailsMap[purchase.products[0]]
        )
        purchaseInfo.responseCode = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        purchaseInfo.isRestore = isRestore

        // payload 依次按 orderId、productId、obfuscatedProfileId 查找
        val developerPayload: String?
        if (purchaseInfoMapToVerify.containsKey(purchase.orderId)) {
            developerPayload = purchaseInfoMapToVerify[purchase.orderId]?.developerPayload
        } else {
            developerPayload = if (developerPayloadMap.containsKey(purchaseInfo.productId)) {
                developerPayloadMap[purchaseInfo.productId]
            } else {
                purchase.accountIdentifiers?.obfuscatedProfileId
            }
        }
        // A blank payload is not applied, so InternalPurchaseInfo keeps the value it built itself.
        if (!developerPayload.isNullOrBlank()) {
            purchaseInfo.setPayload(developerPayload)
        }
        // A repeated orderId replaces the earlier entry and its retry state, and the map is
        // written at once.
        purchaseInfoMapToVerify[purchase.orderId] = purchaseInfo
        savePurchaseInfo()

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only purchases that are not yet acknowledged are registered. If an entry already
            // exists for the orderId, the first one is kept.
            if (!purchase.isAcknowledged && !purchaseInfoMapToAck.containsKey(purchase.orderId)) {
                purchaseInfoMapToAck[purchase.orderId] = purchaseInfo
            }
        }
        handlePurchase(purchaseInfo)
    }

    /**
     * A PURCHASED order is tracked and sent for verification. Any other state is passed straight
     * to onVerifyResponse as a failure with code -1 that may still be retried. A live purchase is
     * also reported at once, so the listener sees it twice: now, and again when verification ends.
     */
    private fun handlePurchase(purchaseInfo: InternalPurchaseInfo) {
        if (purchaseInfo.productId.isEmpty()) {
            return
        }
        Log.i(
            ws.TAG,
            "IAP.handlePurchase orderId=[${purchaseInfo.orderId}] state=[${purchaseInfo.purchaseState} ${purchaseInfo.isAcknowledged}] product=[${purchaseInfo.productIdList}]"
        )

        if (purchaseInfo.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // track ws_app_iap_purchase
            val tdData = purchaseInfo.buildTDData()
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase", tdData)
            verifyPurchase(purchaseInfo)
        } else {
            val tdData = purchaseInfo.buildTDData()
            tdData.put("fail_main_reason", "state_not_purchased")
            onVerifyResponse(purchaseInfo, false, true, -1, tdData)
        }

        if (!purchaseInfo.isRestore) {
            internalIapListener?.onPurchasesUpdated(
                BillingClient.BillingResponseCode.OK,
                listOf(purchaseInfo.buildExternalPurchaseInfo()),
                purchaseInfo.isRestore
            )
        }
    }

    /**
     * The invalid-order check is repeated here because retries reach this method without going
     * through handlePurchase. The Ref holders are mutable boxes passed to
     * IAPManagerVerifyCallback, and networkReady starts as true.
     */
    private fun verifyPurchase(purchaseInfo: InternalPurchaseInfo) {
        if (isOrderHasVerifiedInvalid(purchaseInfo.orderId)) {
            purchaseInfo.isVerifying = false
            return
        }

        val verifyJsn = purchaseInfo.buildVerifyData()
        val tdData = purchaseInfo.buildTDData()
        Log.d("ws", "IAP.verify orderId=[${purchaseInfo.orderId}]")
        // isVerifying stays true until onVerifyResponse clears it.
        purchaseInfo.isVerifying = true
        val netConsumeTime = Ref.IntRef()
        val networkConnected = Ref.BooleanRef()
        val networkReady = Ref.BooleanRef()
        networkReady.element = true

        HttpClient.send("/purchase/google/transaction/verify",
            verifyJsn,
            IAPManagerVerifyCallback(tdData, purchaseInfo, networkConnected, networkReady, netConsumeTime)
        )
    }

    /**
     * Maps the result to a verify state: true gives VERIFIED; otherwise code 74003 gives FAILED,
     * code 0 gives REQUEST_ERROR, and any other code gives NOT_START. Example: a false result with
     * code 500 is NOT_START. The listener is always notified with result 0, and then the order is
     * either finished or scheduled for retry.
     */
    internal fun onVerifyResponse(purchaseInfo: InternalPurchaseInfo,
                                  verifyResult: Boolean,
                                  shouldRetry: Boolean,
                                  verifyErrorCode: Int,
                                  data: JSONObject) {
        Log.d("ws", "iap.onVerifyResponse result=[$verifyResult] shouldRetry=[$shouldRetry] data=[$data]")
        purchaseInfo.isVerifying = false
        // The state reporting and all map changes run on the main handler, so they are ordered
        // with the delayed retries and saves posted to the same looper.
        mainHandler.post {
            val purchaseInfoEx = purchaseInfo.buildExternalPurchaseInfo()
            purchaseInfoEx.verifyState =
                if (verifyResult) ws.PurchaseVerifyState.VERIFIED else if (verifyErrorCode == 74003) ws.PurchaseVerifyState.FAILED else if (verifyErrorCode == 0) ws.PurchaseVerifyState.REQUEST_ERROR else ws.PurchaseVerifyState.NOT_START
            if (verifyErrorCode == 74003) {
                // An order rejected with this code is stored permanently, so handlePurchase and
                // verifyPurchase skip it from now on.
                saveOrderHasVerifyInvalid(purchaseInfo.orderId)
            }
            if (verifyResult) {
                ThinkingDataManager.trackInternalOverWritableEvent("ws_app_iap_verify_success", data, purchaseInfo.orderId)
                purchaseInfo.purchaseState = Purchase.PurchaseState.PURCHASED
            } else {
                ThinkingDataManager.trackInternalEvent("ws_app_iap_verify_fail", data)
            }
            internalIapListener?.onPurchasesUpdated(
                0,
                listOf(purchaseInfoEx),
                purchaseInfo.isRestore
            )
            // Example: shouldRetry is true but totalRetryCount has reached 20, so the order is
            // still removed and no further retry is scheduled.
            if (!shouldRetry || purchaseInfo.totalRetryCount >= RETRY_MAX_COUNT) {
                purchaseInfoMapToVerify.remove(purchaseInfo.orderId)

                // subs 只在本地保留过期时间最新的一条
                if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
                    // With no stored record the comparison is against 0. The check is strictly
                    // greater, so a response with an equal expiry keeps the existing record.
                    var curExpiredTime = 0L
                    val subPurchaseInfo = purchaseInfoMapSubs[purchaseInfo.productId]
                    if (subPurchaseInfo != null) {
                        curExpiredTime = subPurchaseInfo.expiredTime
                    }
                    if (purchaseInfo.expiredTime > curExpiredTime) {
                        Log.d(
                            "ws",
                            "iap.onVerifyResponse replace old subs: expiredTime - old=[${curExpiredTime}] cur=[${purchaseInfo.expiredTime}]"
                        )
                        purchaseInfoMapSubs[purchaseInfo.productId] = purchaseInfo
                        savePurchaseInfoSubs()
                    }
                }
                // Written at once so the removal survives a restart. The retry branch instead uses
                // the 10s debounced save.
                savePurchaseInfo()
            } else {
                // The order stays in the verify map, and its retry is scheduled with the quadratic
                // delay.
                startRetryVerifyDelayed(purchaseInfo)
                savePurchaseInfoDelay()
            }
        }
    }

    /**
     * The event token comes from the config key adjust_event_token_purchase. This is called after
     * every acknowledge or consume response, successful or not.
     */
    private fun trackAdjustEvent(purchaseInfo: InternalPurchaseInfo) {
        val adjustEvent = AdjustEvent(ConfigManager.getString("adjust_event_token_purchase"))
        adjustEvent.setRevenue(purchaseInfo.revenue, purchaseInfo.currency)
        adjustEvent.setOrderId(purchaseInfo.orderId)
        Adjust.trackEvent(adjustEvent)
        Log.i(ws.TAG, "Adjust.trackEvent: revenue=[${purchaseInfo.revenue}] price=[${purchaseInfo.price}] currency=[${purchaseInfo.currency}]")
    }

    /**
     * filter makes a separate list first, so changes made to the map while verifications start do
     * not affect this loop.
     */
    private fun retryVerifyAll() {
        val purchaseInfoList = purchaseInfoMapToVerify.values.filter { it.shouldVerify() }
        purchaseInfoList.forEach {
            retryVerify(it)
        }
    }

    /**
     * The retry counters are raised before the request is sent, so the count logged above is the
     * value from before this attempt.
     */
    private fun retryVerify(purchaseInfo: InternalPurchaseInfo) {
        if (!purchaseInfo.shouldVerify())
            return

        Log.i(
            ws.TAG,
            "IAP.retryVerify orderId=[${purchaseInfo.orderId}]  count=[${purchaseInfo.curRetryCount}] total=[${purchaseInfo.totalRetryCount}]"
        )

        purchaseInfo.increaseRetryCount()
        verifyPurchase(purchaseInfo)
    }

    /**
     * The delay grows with the square of curRetryCount: a count of 2 waits 10s * 4 = 40s, and a
     * count of 0 gives no delay.
     */
    private fun startRetryVerifyDelayed(purchaseInfo: InternalPurchaseInfo) {
        if (!purchaseInfo.shouldVerify())
            return
        mainHandler.postDelayed(
            {
                retryVerify(purchaseInfo)
            },
            RETRY_INTERVAL_MILLS_VERIFY * purchaseInfo.curRetryCount * purchaseInfo.curRetryCount
        )
    }

    /**
     * Removes any other pending post of itself before saving, so a direct run does not leave a
     * second save waiting.
     */
    object SaveRunnable : Runnable {
        override fun run() {
            mainHandler.removeCallbacks(savePurchaseInfoRunnable)
            savePurchaseInfo()
        }
    }

    /**
     * Each call restarts the 10s timer, so a burst of calls ends in a single savePurchaseInfo.
     */
    private fun savePurchaseInfoDelay() {
        mainHandler.removeCallbacks(savePurchaseInfoRunnable)
        mainHandler.postDelayed(savePurchaseInfoRunnable, RETRY_INTERVAL_MILLS_SAVE)
    }
    
    /**
     * Writes the whole verify map as a JSON array whose elements are each entry's JSON string,
     * replacing the earlier stored value.
     */
    private fun savePurchaseInfo() {
        val jsonArray = JSONArray()
        purchaseInfoMapToVerify.values.forEach {
            jsonArray.put(it.toJSONString())
        }
        val str = jsonArray.toString()
        Log.i(
            ws.TAG,
            "IAP.savePurchaseInfo: size=[${purchaseInfoMapToVerify.size}] str=[$str]"
        )
        Settings.edit().putString(Settings.ID.IAP_PURCHASE_INFO.toString(), str).apply()
    }

    /**
     * Clears the map and rebuilds it from the stored array, keyed by orderId. If parsing fails,
     * the stored value is reset to an empty string, but entries parsed before the error stay in
     * the map.
     */
    private fun loadPurchaseInfo() {
        purchaseInfoMapToVerify.clear()
        val jsonStr = Settings.getString(Settings.ID.IAP_PURCHASE_INFO.toString())
        if (jsonStr.isEmpty()) {
            return
        }
        try {
            val jsonArray = JSONArray(jsonStr)
            Log.d(ws.TAG, "IAP.loadPurchaseInfo: size=[${jsonArray.length()}]")
            for (i in 0 until jsonArray.length()) {
                // Each element is the string written by toJSONString in savePurchaseInfo, rebuilt
                // into an InternalPurchaseInfo.
                val info = InternalPurchaseInfo.build(jsonArray.get(i).toString())
                purchaseInfoMapToVerify[info.orderId] = info
                Log.d(
                    ws.TAG,
                    "IAP.loadPurchaseInfo: orderId=[${info.orderId}] state=[${info.purchaseState}] info=[${info.toJSONString()}]"
                )
            }
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.loadPurchaseInfo: e=[${e.message}] jsonStr=[$jsonStr]")
            Settings.edit().putString(
                Settings.ID.IAP_PURCHASE_INFO.toString(),
                ""
            ).apply()
        }
    }

    /**
     * Same storage format as savePurchaseInfo, but for the per-product subscription map.
     */
    internal fun savePurchaseInfoSubs() {
        val jsonArray = JSONArray()
        purchaseInfoMapSubs.values.forEach {
            jsonArray.put(it.toJSONString())
        }
        val str = jsonArray.toString()
        Log.i(
            ws.TAG,
            "IAP.savePurchaseInfoSubs: size=[${purchaseInfoMapSubs.size}] str=[$str]"
        )
        Settings.edit().putString(Settings.ID.IAP_PURCHASE_INFO_SUBS.toString(), str).apply()
    }

    private fun loadPurchaseInfoSubs() {
        purchaseInfoMapSubs.clear()
        val jsonStr = Settings.getString(Settings.ID.IAP_PURCHASE_INFO_SUBS.toString())
        if (jsonStr.isEmpty()) {
            return
        }
        try {
            val jsonArray = JSONArray(jsonStr)
            Log.d(ws.TAG, "IAP.loadPurchaseInfoSubs: size=[${jsonArray.length()}]")
            for (i in 0 until jsonArray.length()) {
                val info = InternalPurchaseInfo.build(jsonArray.get(i).toString())
                // Keyed by productId. If the stored array holds two entries for one product, the
                // later one wins.
                purchaseInfoMapSubs[info.productId] = info
                Log.d(
                    ws.TAG,
                    "IAP.loadPurchaseInfoSubs: productId=[${info.productId}] state=[${info.purchaseState}] info=[${info.toJSONString()}]"
                )
            }
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.loadPurchaseInfoSubs: e=[${e.message}] jsonStr=[$jsonStr]")
            Settings.edit().putString(
                Settings.ID.IAP_PURCHASE_INFO_SUBS.toString(),
                ""
            ).apply()
        }
    }

    /**
     * Keeps a JSON array of order ids in Settings and skips ids already present. If nothing
     * readable is stored, parsing fails, the fresh empty array is kept, and the stored list
     * becomes just this id.
     */
    private fun saveOrderHasVerifyInvalid(orderId: String) {
        val jsn = Settings.getString(Settings.ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString())
        var array = JSONArray()
        try {
            array = JSONArray(jsn)
            for (i in 0 until array.length()) {
                val id = array.getString(i)
                if (orderId == id) {
                    return
                }
            }
        } catch (e: Exception) {

        }
        array.put(orderId)
        Settings.edit().putString(
            Settings.ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString(),
            array.toString()
        ).apply()
    }

    /**
     * Reads and parses the stored list on every call and scans it in order. Stored text that does
     * not parse counts as not invalid.
     */
    internal fun isOrderHasVerifiedInvalid(orderId: String): Boolean {
        val jsn = Settings.getString(Settings.ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString())
        if (jsn.isEmpty()) {
            return false
        }
        try {
            val array = JSONArray(jsn)
            for (i in 0 until array.length()) {
                val id = array.getString(i)
                if (orderId == id) {
                    return true
                }
            }
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * Starts the INAPP and SUBS queries together. If either query from an earlier restore is still
     * running, the call is dropped rather than queued.
     */
    fun restorePurchase() {
        if (!isInitialized()) {
            return
        }
        // 上一次恢复查询未结束时不重复发起
        if (restoreInappRunning || restoreSubsRunning) {
            return
        }
        Log.i(ws.TAG, "IAP.restorePurchase")
        restorePurchaseToNotifyList.clear()
        restorePurchase(BillingClient.ProductType.INAPP)
        restorePurchase(BillingClient.ProductType.SUBS)
    }

    /**
     * Sorts the purchases returned for one type. Unacknowledged ones go to the acknowledgement
     * map, and they are notified either directly or after a details query. Acknowledged active
     * subscriptions go to notifySubsStatus. It also clears this type's running flag and may send
     * the combined empty notification.
     */
    private fun restorePurchase(productType: String) {
        if (productType == BillingClient.ProductType.INAPP) {
            restoreInappRunning = true
        } else if (productType == BillingClient.ProductType.SUBS) {
            restoreSubsRunning = true
        }
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()
        ) { billingResult, purchases ->
            Log.i(
                ws.TAG,
                "IAP.restorePurchase.queryPurchasesAsync: productType=[${productType}] billingResult=[${billingResult}], purchases.size=[${purchases.size}] purchase=[${purchases}]"
            )
            val productIdList = mutableListOf<String>()
            val purchaseToNotifyList = mutableListOf<Purchase>()
            val purchaseToAckList = mutableListOf<Purchase>()
            val currentSubsToNotifyList = mutableListOf<Purchase>()
            purchases.forEach {
                if (DEBUG) {
                    Log.d(
                        ws.TAG,
                        "IAP.restorePurchase.queryPurchasesAsync: state=[${it.purchaseState}] orderId=[${it.orderId}] productId=[${it.products[0]}]  isAcknowledged=[${it.isAcknowledged}] json=[${it.originalJson}]"
                    )
                }
                val productId = it.products[0]
                // Every product without cached details is queried, including purchases that are
                // already acknowledged.
                if (!productDetailsMap.containsKey(productId)) {
                    productIdList.add(productId)
                }

                if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) {
                    // Unacknowledged purchases whose product details are not cached are handed to
                    // IAPManagerRestoreQueryListener after their details are queried. Those
                    // with cached details go straight through onPurchaseUpdated as restores.
                    if (!productDetailsMap.containsKey(productId)) {
                        purchaseToAckList.add(it)
                    } else {
                        purchaseToNotifyList.add(it)
                    }
                    // The ack entry gets its product type from the query type, so finishPurchase
                    // later knows whether to force acknowledgement for subscriptions.
                    if (!purchaseInfoMapToAck.containsKey(it.orderId) && it.products.size > 0) {
                        val taskId = UUID.randomUUID().toString()
                        val purchaseInfo = InternalPurchaseInfo(
                            taskId,
                            it,
                            productDetailsMap[it.products[0]]
                        )
                        purchaseInfo.productType = productType
                        purchaseInfoMapToAck[it.orderId] = purchaseInfo
                    }
                }

                // Only acknowledged PURCHASED subscriptions count as active for the status report.
                if (productType == BillingClient.ProductType.SUBS && it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged) {
                    if (DEBUG) {
                        Log.d(ws.TAG, "IAP.restorePurchase.queryPurchasesAsync add to currentSubsToNotifyList")
                    }
                    currentSubsToNotifyList.add(it)
                }
            }

            // 查询product
            if (productIdList.isNotEmpty()) {
                // productIdList holds only ids of this query's type, so only the matching list is
                // filled.
                val inapp = mutableListOf<String>()
                val subs = mutableListOf<String>()
                when (productType) {
                    BillingClient.ProductType.INAPP -> inapp.addAll(productIdList)
                    BillingClient.ProductType.SUBS -> subs.addAll(productIdList)
                }
                // IAPManagerRestoreQueryListener receives only the purchases that are waiting for
                // details. It may be called after this callback has returned.
                queryGoods(inapp, subs, IAPManagerRestoreQueryListener(purchaseToAckList))
            }

            // The flag is cleared before the notification decision, so whichever type finishes
            // second sees both flags false.
            if (productType == BillingClient.ProductType.INAPP) {
                restoreInappRunning = false
            } else if (productType == BillingClient.ProductType.SUBS) {
                restoreSubsRunning = false
            }

            // 恢复购买
            if (purchaseToNotifyList.isNotEmpty()) {
                // These purchases go through handlePurchase as restores, so the listener hears
                // about them only from their verification results.
                onPurchaseUpdated(billingResult, purchaseToNotifyList, true)
                restorePurchaseToNotifyList.addAll(purchaseToNotifyList)
            } else if (!restoreInappRunning && !restoreSubsRunning) {           // 两种类型都查询完后，合并走一次通知
                // Only reached when this query had nothing to notify. The listener gets one empty
                // result with this billingResult code, and only if the earlier query had not
                // notified anything either.
                if (restorePurchaseToNotifyList.isEmpty()) {
                    onPurchaseUpdated(billingResult, restorePurchaseToNotifyList, true)
                }
            }

            // 通知订阅状态
            if (productType == BillingClient.ProductType.SUBS) {
                notifySubsStatus(currentSubsToNotifyList)
            }
        }
    }

    /**
     * Reports acknowledged active subscriptions with locally saved expiry data, then checks the
     * subscription purchase history. Products that appear in the history but are not active are
     * reported as expired with state FAILED and an empty orderId. Each entry is then either
     * checked with the server or reported on its own.
     */
    private fun notifySubsStatus(purchases: List<Purchase>) {
        val purchaseToNotifyList = mutableListOf<IapPurchaseInfo>()

        val curSubsAvailableProductIdSet = mutableSetOf<String>()
        purchases.forEach {
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged) {
                val purchaseInfo = IapPurchaseInfo()
                purchaseInfo.productId = if (it.products.isNotEmpty()) it.products[0] else ""
                curSubsAvailableProductIdSet.add(purchaseInfo.productId)
                purchaseInfo.productType = BillingClient.ProductType.SUBS
                purchaseInfo.quantity = it.quantity
                purchaseInfo.orderId = it.orderId
                purchaseInfo.errorCode = 0
                purchaseInfo.isRestore = true
                purchaseInfo.purchaseTime = it.purchaseTime
                purchaseInfo.isAcknowledged = it.isAcknowledged
                purchaseInfo.isAutoRenewed = it.isAutoRenewing
                purchaseInfo.purchaseToken = it.purchaseToken
                // The billing purchase carries no expiry here, so the expiry comes from the
                // verified record kept in purchaseInfoMapSubs.
                if (purchaseInfoMapSubs.containsKey(purchaseInfo.productId)) {      // 使用本地记录的过期时间
                    val localInfo = purchaseInfoMapSubs[purchaseInfo.productId]!!
                    purchaseInfo.expiredTime = localInfo.expiredTime
                    purchaseInfo.isExpired = localInfo.isExpired
                    if (DEBUG) {
                        Log.d(ws.TAG, "IAP.notifySubsStatus.  productId=[${purchaseInfo.productId}] purchaseTime=[${purchaseInfo.purchaseTime}] isExpired=[${purchaseInfo.isExpired}] expiredTime=[${purchaseInfo.expiredTime}] isAutoRenewed=[${purchaseInfo.isAutoRenewed}]")
                    }
                }
                if (it.isAcknowledged) {
                    // An acknowledged subscription is reported as verified without another server
                    // call.
                    purchaseInfo.verifyState = ws.PurchaseVerifyState.VERIFIED
                }
                val billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
                purchaseInfo.updatePurchaseState(billingResult, it.purchaseState)
                purchaseToNotifyList.add(purchaseInfo)
            }
        }

        // Filled inside the history callback and read in the same callback, after the loop over
        // the records.
        val purchaseRecordToCheckList = mutableListOf<PurchaseHistoryRecord>()
        billingClient.queryPurchaseHistoryAsync(
            QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                for (record in list) {
                    val productId = record.products[0]
                    Log.d(
                        ws.TAG,
                        "IAP.queryPurchaseHistoryAsync: productId=[${productId}] purchaseToken=[${record.purchaseToken}] purchaseTime=[${record.purchaseTime}] json=[${record.originalJson}]"
                    )
                    // Every history record of an inactive product is added, so a product with
                    // several records is reported once per record.
                    if (!curSubsAvailableProductIdSet.contains(productId)) {
                        purchaseRecordToCheckList.add(record)
                    }
                }
            }
            purchaseRecordToCheckList.forEach {
                val purchaseInfo = IapPurchaseInfo()
                purchaseInfo.productId = it.products[0]
                purchaseInfo.productType = BillingClient.ProductType.SUBS
                if (purchaseInfoMapSubs.containsKey(purchaseInfo.productId)) {      // 使用本地记录的过期时间
                    val localInfo = purchaseInfoMapSubs[purchaseInfo.productId]!!
                    purchaseInfo.expiredTime = localInfo.expiredTime
                }
                purchaseInfo.quantity = 0
                purchaseInfo.orderId = ""
                purchaseInfo.errorCode = 0
                purchaseInfo.isRestore = true
                purchaseInfo.purchaseTime = it.purchaseTime
                purchaseInfo.verifyState = ws.PurchaseVerifyState.NOT_START
                purchaseInfo.purchaseState = ws.PurchaseState.FAILED
                purchaseInfo.purchaseToken = it.purchaseToken
                // History-only entries are marked expired with an empty orderId. That empty
                // orderId makes the check below report them directly.
                purchaseInfo.isExpired = true
                purchaseToNotifyList.add(purchaseInfo)
                Log.d(
                    ws.TAG,
                    "IAP.notifySubsStatus: PurchaseHistoryRecord productId=[${purchaseInfo.productId}] purchaseTime=[${purchaseInfo.purchaseTime}] expiredTime=[${purchaseInfo.expiredTime}]"
                )
            }
            Log.d(ws.TAG, "IAP.notifySubsStatus: size=[${purchaseToNotifyList.size}]  list=[$purchaseToNotifyList]")

            purchaseToNotifyList.forEach {
                if (DEBUG) {
                    Log.d(ws.TAG, "IAP.notifySubsStatus: orderId=[${it.orderId}] expiredTime=[${it.expiredTime}] curTime=[${System.currentTimeMillis() / 1000}]")
                }
                // expiredTime is compared with the current time in seconds. Example: with
                // expiredTime 1000 and now 1500, an active order is checked with the server
                // instead of being reported.
                if (it.orderId.isNotEmpty() && it.expiredTime <= System.currentTimeMillis() / 1000) {    // 判断过期
                    checkSubsStatus(it)
                } else {
                    // Each subscription is reported in its own onSubsStatus call, not as one
                    // combined list.
                    onSubsStatus(listOf(it))
                }
            }
        }
    }

    /**
     * Always reports result 0.
     */
    private fun onSubsStatus(purchaseInfoList: List<IapPurchaseInfo>) {
        Log.d("ws", "IAP.onSubsStatus size=[${purchaseInfoList.size}]")
        internalIapListener?.onSubsStatus(0, purchaseInfoList)
    }

    /**
     * Sends the purchase token and the subscription flag to the query endpoint.
     * IAPManagerCheckSubsStatusCallback receives the purchase and a nullable Boolean box.
     */
    private fun checkSubsStatus(purchaseInfo: IapPurchaseInfo) {
        val subsJsn = JSONObject()
        subsJsn.put("purchaseToken", purchaseInfo.purchaseToken)
        subsJsn.put("isSubs", purchaseInfo.productType == BillingClient.ProductType.SUBS)
        Log.d("ws", "IAP.checkSubsStatus orderId=[${purchaseInfo.orderId}] productId=[${purchaseInfo.productId}] purchaseToken=[${purchaseInfo.purchaseToken}]")

        val networkConnected = Ref.ObjectRef<Boolean?>()
        HttpClient.send("/purchase/google/transaction/query", subsJsn,
            IAPManagerCheckSubsStatusCallback(purchaseInfo, networkConnected)
        )
    }

    /**
     * Only a successful request reports the subscription. After a failed request, nothing is
     * reported for it in this round.
     */
    internal fun onCheckSubsStatusResponse(purchaseInfo: IapPurchaseInfo, requestResult: Boolean, isSubsAvailable: Boolean?) {
        if (requestResult) {
            onSubsStatus(listOf(purchaseInfo))
        }
    }

    /**
     * Only orders found in purchaseInfoMapToAck can be finished. An unknown orderId, including one
     * that was already acknowledged when it arrived, is only logged.
     */
    fun finishPurchase(orderId: String, action: ws.PurchaseResponseAction) {
        Log.i(ws.TAG, "IAP.finishPurchase: orderId=[${orderId}] action=[${action}]")
        if (purchaseInfoMapToAck.containsKey(orderId)) {
            val purchaseInfo = purchaseInfoMapToAck[orderId]!!
            finishPurchase(purchaseInfo, action)
        } else {
            Log.w(ws.TAG, "IAP.finishPurchase: orderId=[${orderId}] not found")
        }
    }

    /**
     * Subscriptions are always acknowledged, whatever the action. For in-app products, ACK and
     * CONSUME are followed as given, and any other action is decided by shouldResponseAck.
     */
    private fun finishPurchase(purchaseInfo: InternalPurchaseInfo, action: ws.PurchaseResponseAction) {
        // subs
        if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
            acknowledgePurchase(purchaseInfo)
            return
        }

        // inapp
        when (action) {
            ws.PurchaseResponseAction.ACK -> {
                acknowledgePurchase(purchaseInfo)
            }

            ws.PurchaseResponseAction.CONSUME -> {
                consumePurchase(purchaseInfo)
            }

            else -> {
                if (shouldResponseAck(purchaseInfo)) {
                    acknowledgePurchase(purchaseInfo)
                } else {
                    consumePurchase(purchaseInfo)
                }
            }
        }
    }

    /**
     * Example: "gem_once" is acknowledged and kept, while "gem_pack" is consumed.
     */
    private fun shouldResponseAck(purchaseInfo: InternalPurchaseInfo): Boolean {
        // 以 _once 结尾的商品只 acknowledge，不消耗
        return purchaseInfo.productId.endsWith("_once")
    }

    // 排队依次执行 acknowledge
    private fun acknowledgePurchase(purchaseInfo: InternalPurchaseInfo) {
        // The request runs now only if it is the only item in the queue. Otherwise the response
        // callback of the head request will reach it.
        productInfoAckList.add(purchaseInfo)
        if (productInfoAckList.size == 1) {
            doAcknowledgePurchase(purchaseInfo)
        }
    }

    /**
     * Works on the queue head. An order already marked acknowledged is dropped without a billing
     * call. Otherwise the response is tracked, isAcknowledged records whether it succeeded, and
     * the next queued order starts. A failed request is not retried here.
     */
    private fun doAcknowledgePurchase(purchaseInfo: InternalPurchaseInfo) {
        if (purchaseInfo.isAcknowledged) {
            Log.i(ws.TAG, "IAP.acknowledgePurchase: isAcknowledged!! orderId=[${purchaseInfo.orderId}]")
            productInfoAckList.removeAt(0)
            if (productInfoAckList.isNotEmpty()) doAcknowledgePurchase(productInfoAckList[0])
            return
        }
        Log.d(ws.TAG, " IAP.acknowledgePurchase orderId=[${purchaseInfo.orderId}]")
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseInfo.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            Log.i(
                ws.TAG,
                "IAP.acknowledgePurchaseResponseListener: billingResult=[${billingResult}] orderId=[${purchaseInfo.orderId}]"
            )
            // track ws_app_iap_purchase_ack
            val tdData = purchaseInfo.buildFinishTDData(billingResult, "acknowledge")
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_ack", tdData)
            trackAdjustEvent(purchaseInfo)
            // Set true only on OK. A failed order keeps false and could be queued again by a later
            // finishPurchase.
            purchaseInfo.isAcknowledged = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            // The head is removed only after its response arrives, which keeps one request in
            // flight at a time.
            if (productInfoAckList.isNotEmpty()) {
                productInfoAckList.removeAt(0)
                if (productInfoAckList.isNotEmpty()) {
                    doAcknowledgePurchase(productInfoAckList[0])
                }
            }
        }
    }

    /**
     * Same single-in-flight queue pattern as acknowledgePurchase, but for consumption.
     */
    private fun consumePurchase(purchaseInfo: InternalPurchaseInfo) {
        productInfoConsumeList.add(purchaseInfo)
        if (productInfoConsumeList.size == 1) {
            doConsumePurchase(purchaseInfo)
        }
    }

    private fun doConsumePurchase(purchaseInfo: InternalPurchaseInfo) {
        // Consumption uses the isAcknowledged flag as well, so an order already acknowledged
        // earlier is skipped instead of consumed.
        if (purchaseInfo.isAcknowledged) {
            Log.i(ws.TAG, "IAP.consumePurchase: isAcknowledged!! orderId=[${purchaseInfo.orderId}]")
            productInfoConsumeList.removeAt(0)
            if (productInfoConsumeList.isNotEmpty()) doConsumePurchase(productInfoConsumeList[0])
            return
        }
        Log.i(ws.TAG, "IAP.consumeAsync orderId=[${purchaseInfo.orderId}]")
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseInfo.purchaseToken)
                .build()

        billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            Log.i(
                ws.TAG,
                "IAP.ConsumeResponseListener: billingResult=[${billingResult}], orderId=[${purchaseInfo.orderId}] purchaseToken=[${purchaseToken}]"
            )
            // track ws_app_iap_purchase_ack
            val tdData = purchaseInfo.buildFinishTDData(billingResult, "consume")
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_ack", tdData)
            trackAdjustEvent(purchaseInfo)
            // The payload stored for this product is removed whatever the result, so a failed
            // consume does not keep it for the next purchase.
            developerPayloadMap.remove(purchaseInfo.productId)
            // The flag marks a successful consume, so a repeated finishPurchase for this order
            // skips it.
            purchaseInfo.isAcknowledged = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            if (productInfoConsumeList.isNotEmpty()) {
                productInfoConsumeList.removeAt(0)
                if (productInfoConsumeList.isNotEmpty()) {
                    doConsumePurchase(productInfoConsumeList[0])
                }
            }
        }
    }

    /**
     * Callback set for the SDK layer. onQueryGoods gets a null list when not initialized, and
     * onPurchasesUpdated marks restored purchases with isRestore.
     */
    interface InternalIAPListener {
        fun onInitialized()
        fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?)
        fun onPurchasesUpdated(
            result: Int,
            purchaseInfoList: List<IapPurchaseInfo>?,
            isRestore: Boolean
        )
        fun onSubsStatus(result: Int, purchaseInfoList: List<IapPurchaseInfo>?)
    }

    /**
     * Narrower callback used by queryGoods, which lets the start-purchase, restore and forwarding
     * paths each take the details response differently.
     */
    interface InternalQueryGoodsListener {
        fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?)
    }
}
