/*
 * Contract for loading and showing ads by unit and tuId, and for reporting fill count, eCPM and
 * readiness.
 */
package com.bribetec.wssdk.ads

import com.bribetec.wssdk.ws

interface IWaterfallManager {
    fun loadAd(adUnitId: String,tuId: String,adType: ws.ADType,isPreload: Boolean = false);
    fun showAd(adUnitId: String,tuId: String);

    fun logAdShouldShow(tuId: String)

    fun dumpWaterfall();

    fun getFillCount(): Int;
    fun getEcpm(): Double;

    fun isAdReady(adUnitId: String = ""): Boolean;
}
