package com.bribetec.wssdk.ads

/**
 * SDK内用的AdListener
 */
interface InternalAdsListener {
    /**
     * 广告加载成功
     */
    fun onAdLoaded(adInfo: AdInfo)

    /**
     * 广告加载失败
     */
    fun onAdLoadFailed(adInfo: AdInfo)

    /**
     * 广告展示
     */
    fun onAdShown(adInfo: AdInfo)

    /**
     * 广告展示失败
     */
    fun onAdShowFailed(adInfo: AdInfo)

    /**
     * 广告关闭
     */
    fun onAdClosed(adInfo: AdInfo)

    /**
     * 广告点击
     */
    fun onAdClicked(adInfo: AdInfo)

    /**
     * 用户获得奖励
     */
    fun onUserRewarded(adInfo: AdInfo)

    /**
     * 广告收益上报
     */
    fun onAdRevenuePaid(adInfo: AdInfo)
}
