package com.bribetec.wssdk.ads

/**
 * Public callbacks identify an ad by tuId alone, unlike InternalAdsListener, and have no revenue
 * event.
 */
interface AdsListener {
    /**
     * 广告初始化完成
     */
    fun onAdInitialized()

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdLoaded(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdLoadFailed(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdShown(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdShowFailed(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdClosed(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onAdClicked(tuId: String)

    /**
     * @param tuId 此广告的TUId
     */
    fun onUserRewarded(tuId: String)
}
