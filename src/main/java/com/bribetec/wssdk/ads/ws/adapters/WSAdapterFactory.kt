/*
 * Picks the adapter for an ad network name, but first uses reflection to check that the network's
 * SDK class can be loaded. If that class is not present, or the name is unknown, the caller gets
 * null and no adapter is built.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

object WSAdapterFactory {
    /**
     * Hàm lấy Adapter
     * @param platformName Tên nền tảng quảng cáo
     */
    internal fun getAdapter(platformName: String): IWSAdsAdapter? {
        // Unknown names and networks whose SDK class cannot be found both return null here.
        if (!checkPlatform(platformName)) return null

        return when (platformName) {
            "Admob" -> AdmobAdapter()
            "Mintegral" -> MintegralAdapter()
            "Pangle" -> PangleAdapter()
            "UnityAds" -> UnityAdsAdapter()
            "Vungle" -> VungleAdapter()
            else -> null
        }
    }

    /**
     * Kiểm tra xem có implement platformName hay không?
     */
    private fun checkPlatform(platformName: String): Boolean {
        return try {
            val clz = when (platformName) {
                "Admob" -> "com.google.android.gms.ads.rewarded.RewardedAd"
                "Mintegral" -> "com.mbridge.msdk.out.MBRewardVideoHandler"
                "Pangle" -> "com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd"
                "UnityAds" -> "com.unity3d.ads.UnityAds"
                "Vungle" -> "com.vungle.ads.RewardedAd"
                else -> null
            }
            // For an unknown name clz is null, and toString() turns it into "null". Class.forName
            // cannot find that class, so the catch returns false.
            Class.forName(clz.toString())
            true
        } catch (e: Exception) {
            false
        }
    }
}
