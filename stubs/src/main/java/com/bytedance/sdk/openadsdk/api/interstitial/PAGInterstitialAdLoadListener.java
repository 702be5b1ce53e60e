// Stand-in for the Pangle SDK (plain): init succeeds, every load fills (posted to the main looper), show runs once.
package com.bytedance.sdk.openadsdk.api.interstitial;

public interface PAGInterstitialAdLoadListener {
    void onError(int code, String msg);

    void onAdLoaded(PAGInterstitialAd ad);
}
