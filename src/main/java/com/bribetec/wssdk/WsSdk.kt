/*
 * Exposes a single entry object that host apps call to start the SDK and reach analytics, remote
 * config, ads, attribution and Google Play purchases. Each public call mostly passes straight to
 * one manager object, after turning JSON strings from the caller into JSONObject, Bundle or list
 * values. Startup runs once per main process: the Application is stored in app, and doInit then
 * starts the managers in a fixed order. Purchase results come back through internalIapListener,
 * which builds JSON strings and hands them to the stored IapListener through
 * AppManager.sendExternalCallback. So setIapListener must be called before those results arrive,
 * or they are dropped.
 */
package com.bribetec.wssdk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.adjust.AdjustManager
import com.bribetec.wssdk.ads.AdsListener
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.base.AccountManager
import com.bribetec.wssdk.base.Activator
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.purchase.IAPManager
import com.bribetec.wssdk.purchase.IapListener
import com.bribetec.wssdk.purchase.IapProductInfo
import com.bribetec.wssdk.purchase.IapPurchaseInfo
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.ExceptionUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ws {
    /**
     * Set on every init call that passes the main-process check. Read by logEvent, which would
     * throw if the field were never set; logEvent catches that and only logs it.
     */
    private lateinit var app: Application
    /**
     * Becomes true just before doInit runs and is never reset. A failed init therefore cannot be
     * retried in the same process.
     */
    private var isInitialized: Boolean = false
    const val TAG: String = "wssdk"

    fun getTAG(): String {
        return TAG
    }

    // Obtains the current Application through the hidden ActivityThread API
    @SuppressLint("PrivateApi")
    private fun getApplication(): Application? {
        // Stays null if any reflective step throws, so callers get null rather than an exception.
        var application: Application? = null
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val currentApplication = activityThread.getMethod("currentApplication")
            val currentActivityThread = activityThread.getMethod("currentActivityThread")
            // currentActivityThread is static, so it is invoked with a null receiver; its result
            // is then the receiver for currentApplication.
            application = currentApplication.invoke(currentActivityThread.invoke(null)) as Application
        } catch (e: Exception) {
            Log.e("ws", "ws.getApplication() error", e)
        }
        return application
    }

    fun init() {
        Log.i("ws", "ws.init() version=[${getVersion()}]")
        // The non-null assertion throws a NullPointerException when getApplication returns null,
        // so this overload only works once the process has an Application.
        init(getApplication()!!)
    }

    /**
     * Finds this process by pid among the running processes and compares its name with the package
     * name. Secondary processes are named like "pkg:remote", so they fail the check.
     */
    private fun isMainProcess(context: Context): Boolean {
        try {
            val myPid = Process.myPid()
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (activityManager.runningAppProcesses != null) {
                for (processInfo in activityManager.runningAppProcesses) {
                    if (processInfo.pid == myPid) {
                        return processInfo.processName == context.packageName
                    }
                }
            }
            // Also reached when the pid is not in the list or the list is null, so those cases
            // count as not the main process.
            return false
        } catch (_: Exception) {
            // Any exception while querying ActivityManager is treated as the main process, so init
            // still proceeds.
            return true
        }
    }

    fun init(context: Application) {
        val appContext = context.applicationContext
        if (!isMainProcess(appContext)) { // 非主进程不初始化
            return
        }
        // Assigned before the isInitialized check, so a repeated call still replaces the stored
        // Application even though nothing is initialised again.
        this.app = context
        if (isInitialized) { // 同一个进程仅允许初始化一次
            return
        }
        Log.i("ws", "ws.init() context=[${context}]] ")
        try {
            // The flag is set before the work. If doInit throws partway through, the error is
            // logged and later init calls still return early.
            isInitialized = true
            doInit(context)
        } catch (e: Exception) {
            Log.e("ws", "ws.init() error", e)
            ExceptionUtils.logException("ws.init", e)
        }
    }

    /**
     * Runs the steps one after another. An exception in one step skips every step after it, for
     * example a failure in FirebaseManager.init leaves Adjust, accounts, ads and IAP unstarted.
     */
    private fun doInit(context: Application) {
        Settings.init(context)
        ConfigManager.init(context)
        AppManager.init(context)
        Activator.activate(context)
        ThinkingDataManager.init(context)
        FirebaseManager.init(context)
        AdjustManager.init(context)
        AccountManager.init()
        AdsManager.init(context)
        IAPManager.init(context)
    }

    fun login(account: String) {
        ThinkingDataManager.login(account)
    }

    fun logout() {
        ThinkingDataManager.logout()
    }

    fun getUserId(): String {
        // Returns an empty string when no login id is stored under that key.
        return Settings.getString(Settings.ID.USER_LOGIN_ID.toString(), "")
    }

    fun getDistinctId(): String {
        return ThinkingDataManager.getDistinctId()
    }

    fun getDeviceId(): String {
        return ThinkingDataManager.getDeviceId()
    }

    fun getCountryCode(): String {
        // Reads the country code from the AppLovin SDK configuration bound to
        // AppManager.application, so it depends on AdsManager or AppManager having set that up.
        return AppLovinSdk.getInstance(AppManager.application).configuration.countryCode
    }

    fun getUserValue(): Double {
        // The stored value is a Float, widened to Double here. It defaults to 0.0 when nothing has
        // been saved.
        return Settings.getFloat(Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString(), 0.0F).toDouble()
    }

    fun setRemoteConfigListener(remoteConfigListener: RemoteConfigListener) {
        Log.i(getTAG(), "-- ws.setRemoteConfigListener")
        FirebaseManager.setExternalListener(remoteConfigListener)
    }

    fun getRemoteConfigBoolValue(key: String): Boolean {
        // A missing or unconvertible key gives the type's zero value here and in the three getters
        // below: false, 0, 0.0 or "".
        return ConfigManager.getBoolean(key) ?: false
    }

    fun getRemoteConfigLongValue(key: String): Long {
        return ConfigManager.getLong(key) ?: 0
    }

    fun getRemoteConfigDoubleValue(key: String): Double {
        return ConfigManager.getDouble(key) ?: 0.0
    }

    fun getRemoteConfigStringValue(key: String): String {
        return ConfigManager.getString(key) ?: ""
    }

    fun setLogDataHandler(dataHandler: ExternalDataHandler) {
        ThinkingDataManager.setDataHandler(dataHandler)
    }

    fun setLogStaticSuperProperty(jsonParams: String) {
        Log.i(getTAG(), "setLogStaticSuperProperty: jsonParams=[$jsonParams]")
        // An empty string is ignored completely. A blank but non-empty string such as "  " reaches
        // ifBlank and becomes "{}", so an empty property object is still sent.
        if (jsonParams.isEmpty()) {
            return
        }
        try {
            val json = jsonParams.ifBlank {
                "{}"
            }
            // Malformed JSON throws here. The catch below only logs it, so nothing is sent.
            val jsonObject = JSONObject(json)
            ThinkingDataManager.setAppStaticSuperProperty(jsonObject)
        } catch (e: Exception) {
            Log.e(getTAG(), "setLogStaticSuperProperty: error", e)
        }
    }

    fun setLogUserProperty(jsonParams: String) {
        Log.i(getTAG(), "setLogUserProperty: jsonParams=[$jsonParams]")
        // Same input rules as setLogStaticSuperProperty: "" is skipped, whitespace becomes "{}",
        // and invalid JSON is logged and dropped.
        if (jsonParams.isEmpty()) {
            return
        }
        try {
            val json = jsonParams.ifBlank {
                "{}"
            }
            val jsonObject = JSONObject(json)
            ThinkingDataManager.setAppUserProperty(jsonObject)
        } catch (e: Exception) {
            Log.e(getTAG(), "setLogStaticSuperProperty: error", e)
        }
    }

    /**
     * Sends one event to both Firebase and ThinkingData from one JSON parameter string. Firebase
     * gets a flattened Bundle and ThinkingData gets the full JSONObject.
     */
    fun logEvent(event: String, jsonParams: String) {
        Log.i(getTAG(), "logEvent: event=[$event] jsonParams=[$jsonParams]")
        if (event.isEmpty()) {
            Log.w(getTAG(), "logEvent: event is empty")
            return
        }
        try {
            // firebase
            val bundle = Bundle()
            // A blank parameter string turns into an empty object, so an event with no parameters
            // is still logged.
            val json = jsonParams.ifBlank {
                "{}"
            }
            val jsonObject = JSONObject(json)
            // org.json parses numbers as Integer, Long or Double depending on their size and form.
            // For {"lvl":3,"t":1700000000000,"p":1.5}, lvl becomes an Int, t a Long and p a
            // Double.
            jsonObject.keys().forEach { key ->
                val value = jsonObject[key]
                if (value is String) {
                    bundle.putString(key, value)
                } else if (value is Int) {
                    bundle.putInt(key, value)
                } else if (value is Long) {
                    bundle.putLong(key, value)
                } else if (value is Double) {
                    bundle.putDouble(key, value)
                } else if (value is Boolean) {
                    bundle.putBoolean(key, value)
                } else {
                    // Nested objects, arrays and JSON null go to this branch. They are left out of
                    // the Bundle but stay in the jsonObject sent to ThinkingData.
                    Log.w(getTAG(), "logEvent: key=[$key] value=[$value] is not supported")
                }
            }
            // Uses the stored app, so calling logEvent before init throws. The catch below logs
            // that, and the ThinkingData call is skipped.
            FirebaseManager.logEvent(app, event, bundle)
            // thinking data
            ThinkingDataManager.trackAppEvent(event, jsonObject)
        } catch (e: Exception) {
            Log.e(getTAG(), "logEvent: error", e)
        }
    }

    fun setAdsListener(listener: AdsListener?) {
        AdsManager.setExternalAdsListener(listener)
    }

    /**
     * Any exception from AdsManager is caught and reported through ExceptionUtils, so loadAd and
     * showAd never throw to the caller.
     */
    fun loadAd(adType: String, tuId: String) {
        try {

            AdsManager.loadAd(adType, tuId)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.loadAd", e)
        }
    }

    fun showAd(tuId: String) {
        try {
            AdsManager.showAd(tuId)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.showAd", e)
        }
    }

    fun isAdReady(tuId: String): Boolean {
        return AdsManager.isAdReady(tuId)
    }

    /**
     * Unlike loadAd and showAd, this passes AdsManager exceptions to the caller, and it declares
     * JSONException for Java callers.
     */
    @Throws(JSONException::class)
    fun logAdShouldShow(tuId: String) {
        AdsManager.logAdShouldShow(tuId)
    }

    fun hideAdView(tuId: String) {
        AdsManager.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        AdsManager.destroyAdView(tuId)
    }

    /**
     * Position and size in dp for a view ad. By default it is bottom-centred with no offset and a
     * width of 0.
     */
    class ADPosition {
        @ADPositionVertical
        public var vertical: Int = ADPositionVertical.BOTTOM // 垂直方向上的位置

        @ADPositionHorizontal
        public var horizontal: Int = ADPositionHorizontal.CENTER // 水平方向上的位置

        public var dpOffsetY: Int = 0 // 垂直方向上的偏移量

        public var dpOffsetX: Int = 0 // 水平方向上的偏移量

        public var dpWidth: Int = 0 // 广告的宽度
    }

    /**
     * An annotation used only as a marker on ADPosition fields. The values live in its companion
     * as mutable Ints.
     */
    annotation class ADPositionVertical {
        companion object {
            var CENTER = 0
            var TOP = 1
            var BOTTOM = 2
        }
    }

    annotation class ADPositionHorizontal {
        companion object {
            var CENTER = 0
            var LEFT = 1
            var RIGHT = 2
        }
    }

    /**
     * Ad categories. loadAd takes the type as a String, so callers pass names matching these
     * entries.
     */
    enum class ADType {
        RewardVideo,
        Interstitial,
        Banner,
        Native,
        Splash,
        FullScreen
    }

    fun setAdViewPosition(tuId: String, adPosition: ADPosition) {
        AdsManager.setAdViewPosition(tuId, adPosition)
    }

    /**
     * Builds an ADPosition from JSON such as {"vertical":1,"horizontal":2,"dpOffsetY":10}. Invalid
     * JSON is logged and the position is left unchanged.
     */
    fun setAdViewPosition(tuId: String, jsonStrAdPosition: String) {
        try {
            val jsonObject = JSONObject(jsonStrAdPosition)
            val adPosition = ADPosition().apply {
                this.dpWidth = jsonObject.optInt("dpWidth")
                this.dpOffsetX = jsonObject.optInt("dpOffsetX")
                this.dpOffsetY = jsonObject.optInt("dpOffsetY")
                // optInt returns 0 for a missing key, so omitting "vertical" gives CENTER (0), not
                // the class default BOTTOM. Omitting "horizontal" likewise gives CENTER.
                this.vertical = jsonObject.optInt("vertical")
                this.horizontal = jsonObject.optInt("horizontal")
            }
            setAdViewPosition(tuId, adPosition)
        } catch (e: Exception) {
            Log.e(getTAG(), "setAdViewPosition: error", e)
        }
    }

    fun startAdViewAutoRefresh(tuId: String) {
        AdsManager.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        AdsManager.stopAdViewAutoRefresh(tuId)
    }

    fun sendKeyEvent(eventName: String) {
        AdjustManager.sendKeyEvent(eventName)
    }

    /**
     * Wraps the caller's listener in an Adjust attribution listener. Only the most recently passed
     * listener is used, whatever AdjustManager keeps.
     */
    fun setOperationListener(listener: OperationListener) {
        AdjustManager.setOnAttributionChangedListener(object :
            AdjustManager.AttributionListener {
            override fun onAttributionChanged(
                mediaSource: String,
                campaignName: String,
                adGroupName: String,
                adName: String
            ) {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("mediaSource", mediaSource)
                    jsonObject.put("campaignName", campaignName)
                    // The key is written "adgroupName" with a lowercase g, so callers must parse
                    // that spelling.
                    jsonObject.put("adgroupName", adGroupName)
                    jsonObject.put("adName", adName)
                    // The JSON is built on the callback's thread. Delivery to the caller goes
                    // through AppManager.sendExternalCallback.
                    AppManager.sendExternalCallback { listener.onAttributionChanged(jsonObject.toString()) }
                } catch (e: Exception) {
                    Log.e(getTAG(), "onAttributionChanged: error", e)
                }
            }
        })
    }

    /**
     * Integer product types used by startPurchase. getGPProductType maps INAPP to the billing
     * INAPP string and every other value to SUBS.
     */
    class ProductType {
        companion object {
            val INAPP = 0
            val SUBS = 1
        }
    }
    /**
     * number is the integer the caller passes to finishPurchase. Unknown numbers fall back to
     * AUTO.
     */
    enum class PurchaseResponseAction(val number: Int) {
        AUTO(0),
        ACK(1),
        CONSUME(2)
    }

    /**
     * Verification states written into IapPurchaseInfo.verifyState. sendPurchaseCallBack sets
     * FAILED for orders IAPManager already marked invalid.
     */
    annotation class PurchaseVerifyState {
        companion object {
            var NOT_START = 0
            var VERIFIED = 1
            var FAILED = 2
            var REQUEST_ERROR = 3
        }
    }

    annotation class PurchaseState {
        companion object {
            var PURCHASING = 0
            var PURCHASED = 1
            var FAILED = 2
            var PENDING = 3
        }
    }

    /**
     * Held here and read inside every internalIapListener callback. While it is null, purchase,
     * query and subscription results are computed but not delivered.
     */
    private var iapListener: IapListener? = null

    /**
     * Registering the caller's listener is also what attaches internalIapListener to IAPManager.
     * Before this call, IAPManager has no internal listener from this object.
     */
    fun setIapListener(listener: IapListener) {
        Log.i(getTAG(), "ws.setIapListener: IapListener=[$listener]")
        this.iapListener = listener
        IAPManager.setInternalIapListener(internalIapListener)
    }

    /**
     * For example, productType 0 gives INAPP, while 1 or any other number such as 5 gives SUBS.
     */
    private fun getGPProductType(productType: Int): String {
        return if (productType == ProductType.INAPP) {
            BillingClient.ProductType.INAPP
        } else {
            BillingClient.ProductType.SUBS
        }
    }

    fun queryGoods(jsonArrayInappProductIds: String, jsonArraySubsProductIds: String) {
        Log.i(getTAG(), "ws.queryGoods: inapp=[$jsonArrayInappProductIds] subs=[$jsonArraySubsProductIds]")
        // These stay empty if their JSON cannot be parsed. For example, a subs value of "abc"
        // leaves subsProductList empty while the in-app ids are still queried.
        var inappProductList: List<String> = emptyList()
        var subsProductList: List<String> = emptyList()
        try {
            val jsonArrayInapp = JSONArray(jsonArrayInappProductIds)
            // getString throws on a non-string element, such as a number or null. That discards
            // the whole in-app list through the silent catch.
            inappProductList = (0 until jsonArrayInapp.length()).map { jsonArrayInapp.getString(it) }
        } catch (_: Exception) {}
        try {
            val jsonArraySubs = JSONArray(jsonArraySubsProductIds)
            subsProductList = (0 until jsonArraySubs.length()).map { jsonArraySubs.getString(it) }
        } catch (_: Exception) {}
        try {
            // internalIapListener is passed directly here, so results route through onQueryGoods.
            IAPManager
                .queryGoods(inappProductList, subsProductList, internalIapListener)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.queryGoods", e)
        }
    }
    fun startPurchase(productId: String, productType: Int, developerPayload: String?) {
        try {
            IAPManager
                .startPurchase(productId, getGPProductType(productType), developerPayload)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.startPurchase", e)
        }
    }
    fun queryCurrentPurchase() {
        try {
            IAPManager
                .queryCurrentPurchase()
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.queryCurrentPurchase", e)
        }
    }
    fun restorePurchase() {
        try {
            IAPManager
                .restorePurchase()
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.restorePurchase", e)
        }
    }
    fun finishPurchase(orderId: String, action: Int) {
        // An empty orderId is ignored silently, with no call and no callback.
        if (orderId.isNotEmpty()) {
            // Maps the integer to an action. For example, 2 gives CONSUME, while -1 or 7 fall to
            // AUTO.
            val responseAction = when (action) {
                PurchaseResponseAction.AUTO.number -> PurchaseResponseAction.AUTO
                PurchaseResponseAction.ACK.number -> PurchaseResponseAction.ACK
                PurchaseResponseAction.CONSUME.number -> PurchaseResponseAction.CONSUME
                else -> PurchaseResponseAction.AUTO
            }
            try {
                IAPManager
                    .finishPurchase(orderId, responseAction)
            } catch (e: Exception) {
                ExceptionUtils.logException("ws.finishPurchase", e)
            }
        }
    }
    /**
     * Receives IAPManager results and turns them into JSON strings for the caller's IapListener.
     */
    private val internalIapListener = object : IAPManager.InternalIAPListener {
        override fun onInitialized() {
            Log.i(getTAG(), "ws.onInitialized")
            // Every billing initialisation starts a restore, so existing purchases reach
            // onPurchasesUpdated with isRestore set and are reported through onPurchase.
            restorePurchase()
            AppManager.sendExternalCallback { iapListener?.onInitialized() }
        }

        override fun onQueryGoods(billingResult: Int, productDetailsList: List<IapProductInfo>?) {
            Log.i(getTAG(), "ws.queryGoods: billingResult=[$billingResult] productDetailsList=[$productDetailsList]")
            var jsonString = ""
            try {
                val jsonArray = JSONArray()
                // A non-OK response code gives "[]" even if details were supplied. If building the
                // array throws, the caller gets an empty string instead.
                if (billingResult == BillingClient.BillingResponseCode.OK) {
                    productDetailsList?.forEach { productDetails ->
                        val jsonObject = productDetails.buildJSONObject()
                        jsonArray.put(jsonObject)
                    }
                }
                Log.i(getTAG(), "ws.queryGoods: jsonArray=[$jsonArray]")
                jsonString = jsonArray.toString()
            } catch (e: Exception) {
                Log.e(getTAG(), "queryGoods: error", e)
            }
            // Copies the final string into a val so the queued lambda sends the value fixed at
            // this point.
            val jsonResp = jsonString
            AppManager.sendExternalCallback { iapListener?.onQueryGoods(billingResult, jsonResp) }
        }

        override fun onPurchasesUpdated(
            billingResult: Int,
            purchases: List<IapPurchaseInfo>?,
            isRestore: Boolean,
        ) {
            Log.i(
                getTAG(), "ws.onPurchasesUpdated.callback: billingResult=[$billingResult] purchases=[$purchases]" +
                        " isRestore=[$isRestore]"
            )
            // The product id is passed as an empty string, so failure events tracked in
            // sendPurchaseCallBack carry "" as product_id.
            sendPurchaseCallBack("", billingResult, purchases, isRestore)
        }

        override fun onSubsStatus(billingResult: Int, purchaseList: List<IapPurchaseInfo>?) {
            Log.i(getTAG(), "ws.onSubsStatus.callback: billingResult=[$billingResult] purchases=[$purchaseList]")
            val purchasesStatusJsonArray = JSONArray()
            // A null list sends no onSubsStatus callback at all, while an empty list sends "[]".
            if (purchaseList != null) {
                purchaseList.forEach { purchase ->
                    Log.i(getTAG(), "ws.onSubsStatus.callback: product=[${purchase.productId}] productType=[${purchase.productType}] purchaseState=[${purchase.purchaseState}] isAcknowledged=[${purchase.isAcknowledged}] responseCode=[$billingResult]")
                    // Only entries whose type is SUBS are reported. In-app purchases in the same
                    // list are logged and then skipped.
                    if (purchase.productType == BillingClient.ProductType.SUBS) {
                        purchasesStatusJsonArray.put(purchase.buildJSONObject())
                    }
                }
                AppManager.sendExternalCallback {
                    iapListener?.onSubsStatus(billingResult, purchasesStatusJsonArray.toString())
                }
            }
        }
    }

    /**
     * Reports unacknowledged purchases to the caller and tracks each one. If none qualify, it
     * reports a failure instead. Either way, onPurchase is called exactly once per invocation.
     */
    private fun sendPurchaseCallBack(
        productId: String,
        billingResult: Int,
        purchases: List<IapPurchaseInfo>?,
        isRestore: Boolean
    ) {
        var sentCallback = false
        val purchasesJsonArray = JSONArray()
        if (purchases != null) {
            purchases.forEach { purchase ->
                Log.i(getTAG(), "ws.startPurchase.callback: product=[${purchase.productId}] purchaseState=[${purchase.purchaseState}] isAcknowledged=[${purchase.isAcknowledged}] responseCode=[$billingResult] verify=[${purchase.verifyState}]")
                // Acknowledged purchases are neither sent nor tracked. A list made only of
                // acknowledged ones falls through to the no-callback branch below.
                if (purchase.isAcknowledged) { // already purchased
                    Log.i(getTAG(), "ws.startPurchase.callback: purchase is already acknowledged")
                } else {
                    // Marks orders that IAPManager has already recorded as invalid, so the JSON
                    // sent to the caller shows FAILED for them.
                    val isPurchaseVerifiedInvalid = IAPManager.isOrderHasVerifiedInvalid(purchase.orderId)
                    if (isPurchaseVerifiedInvalid) {
                        purchase.verifyState = PurchaseVerifyState.FAILED
                    }
                    Log.i(getTAG(), "ws.startPurchase.invoke.callback: productId=[$productId] state=[${purchase.purchaseState}]")
                    purchasesJsonArray.put(purchase.buildJSONObject())
                    val data = purchase.buildTDData()
                    ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_callback", data)
                }
            }
            // The caller is notified only when at least one purchase survived the filter.
            if (purchasesJsonArray.length() > 0) {
                sentCallback = true
                AppManager.sendExternalCallback {
                    iapListener?.onPurchase(billingResult, purchasesJsonArray.toString())
                }
            }
        }

        if (!sentCallback) {
            // A failure event is tracked only outside restores, so a restore with nothing new
            // stays silent in analytics.
            if (!isRestore) {
                val jsonObject = JSONObject().apply {
                    put("product_id", productId)
                    put("state", PurchaseState.FAILED)
                    put("quantity", 0)
                    put("transaction_id", "")
                    put("error_code", billingResult)
                    put("is_restore", isRestore)
                }
                ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_callback", jsonObject)
            }
            // Still notifies the caller with the same billing code and an empty "[]" array,
            // whether the list was null, empty or fully acknowledged.
            AppManager.sendExternalCallback {
                iapListener?.onPurchase(billingResult, purchasesJsonArray.toString())
            }
        }
    }

    fun getVersion(): String {
        return "1.9.2"
    }
}
