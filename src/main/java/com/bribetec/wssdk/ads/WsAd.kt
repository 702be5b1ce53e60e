/*
 * Minimal ad handle: load by unit ID, check isReady, then show.
 */
package com.bribetec.wssdk.ads

interface WsAd {
    /**
     * 加载广告
     */
    fun loadAd(adUnitId: String)

    /**
     * 展示广告
     */
    fun showAd()

    /**
     * 是否可以展示
     */
    fun isReady(): Boolean
}
