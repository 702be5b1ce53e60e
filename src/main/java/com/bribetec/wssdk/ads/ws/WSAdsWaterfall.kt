/*
 * Wraps one AdSession for a single ad unit, acts as that session's listener, and relays every
 * session event to the outer listener. loadAd keeps a ready session and replaces an invalid one.
 * An isLoading flag blocks overlapping requests; the load-result and close callbacks clear it.
 * failedCount tracks consecutive load failures, resets on success, and is passed into each session
 * load.
 */
package com.bribetec.wssdk.ads.ws

import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.AdSession
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ws

import java.util.Locale

import org.json.JSONObject

internal class WSAdsWaterfall(
    private val mediationImp: IMediation,
    val adType: ws.ADType,
    val adUnitId: String,
    val tag: String,
    private val listener:InternalAdsListener
) : InternalAdsListener {
    private var isPreload = false
    private var adLoadedSessionList: MutableList<AdSession> = mutableListOf()
    private var adSession: AdSession? = null
    internal var failedCount = 0
    private var tuId = ""
    private var reason = ""
    private var commonData: JSONObject? = null

    override fun toString():String{
        return "WSAdsWaterfall($adType - $tag - $adUnitId]) ecpm=[${getEcpm()}] priorityEcpm=[${getPriorityEcpm()}] "
    }

    /**
     * Scales the session price to a per-thousand value rounded to six decimals by formatting it
     * and parsing it back; with no session the result is 0.0. Example: price 0.0012345678 gives
     * 1.2345678, which becomes 1.234568.
     */
    fun getEcpm():Double{
        val ecpmStr = String.format(
            Locale.US, "%.6f",
            (adSession?.getPrice() ?: 0.0) * 1000
        )
        //需要全局精度修改的话，修改String.format即可,round，保留小数
        return ecpmStr.toDouble()
    }

    /**
     * Uses the same per-thousand rounding as getEcpm, applied to the session's priority price.
     */
    fun getPriorityEcpm():Double{
        val ecpmStr = String.format(
            Locale.US, "%.6f",
            (adSession?.getPriorityPrice() ?: 0.0) * 1000
        )
        return ecpmStr.toDouble()
    }

    private var isLoading = false;
    fun loadAd(tuId:String, isPreload: Boolean = false, reason:String="", commonData: JSONObject? = null){
        // A session that already holds a ready ad is kept, so its fill is not thrown away by a
        // reload.
        if(isReady()) {
            return
        }

        // Blocks a second request while one is in flight. onAdLoaded, onAdLoadFailed, onAdClosed
        // or the state check below clears the flag.
        if(isLoading)
            return
        isLoading = true

        this.tuId = tuId
        this.isPreload = isPreload
        this.reason = reason
        this.commonData = commonData

        // An invalid session is destroyed and removed from the loaded list before a fresh
        // AdSession is created below.
        if(adSession?.isInvalid() == true){
            adSession?.destroy()
            adSession?.let { adLoadedSessionList.remove(it) }
            adSession = null
        }

        if(adSession == null) {
            adSession = AdSession(adUnitId, adType, this, false)
        }

        // Writes the failure count into the caller's JSON object, which changes it. The count is
        // also passed to the session directly.
        commonData?.put("ad_load_failed_count", failedCount)
        adSession?.loadAd(mediationImp,tuId, isPreload, failedCount, commonData)

        // If the session is not in Loading after the call, the guard is released here so the next
        // loadAd is not blocked.
        if(adSession?.state != AdSession.STATE.Loading)
            isLoading = false
    }

    fun showAd(tuId: String){
        // Does nothing unless a ready ad is held.
        if(!isReady())
            return

        adSession?.showAd(tuId)
    }

    fun isReady():Boolean{
        return adSession?.isReady() == true
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        // A success resets the consecutive-failure count and records the session in
        // adLoadedSessionList.
        failedCount = 0
        isLoading = false
        adSession?.let {
            adLoadedSessionList.add(it)
        }
        listener.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        failedCount += 1
        isLoading = false
        listener.onAdLoadFailed(adInfo)
    }

    override fun onAdShown(adInfo: AdInfo) {
        listener.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        listener.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        isLoading = false
        listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        listener.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        listener.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        listener.onAdRevenuePaid(adInfo)
    }
}
