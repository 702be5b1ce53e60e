/*
 * Represents one mediation platform: it starts with a Context and signals completion through
 * InitializationListener, then builds WsAd objects per ad type and unit.
 */
package com.bribetec.wssdk.ads

import android.app.Activity
import android.content.Context
import com.bribetec.wssdk.ws

interface IMediation {
    /**
     * 初始化回调
     */
    fun interface InitializationListener {
        fun onInitialized()
    }

    fun getName(): String

    fun initialize(context: Context, listener: InitializationListener)

    /**
     * 创建广告对象
     */
    fun createAd(
        adType: ws.ADType,
        adUnitId: String,
        activity: Activity,
        listener: InternalAdsListener
    ): WsAd?
}
