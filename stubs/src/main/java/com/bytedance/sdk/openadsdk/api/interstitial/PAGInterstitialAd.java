// Stand-in for the Pangle SDK (plain): init succeeds, every load fills (posted to the main looper), show runs once.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;
    private boolean used;

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new PAGInterstitialAd()));
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Showed -> dismissed; a used ad shows nothing. */
    public void show(Activity activity) {
        if (used || listener == null) return;
        used = true;
        listener.onAdShowed();
        listener.onAdDismissed();
    }
}
