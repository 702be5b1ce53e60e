// Stand-in for Google Mobile Ads (plain): init succeeds, every load fills (posted to the main looper), show runs once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean used;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Showed -> impression -> dismissed; an ad shows once. */
    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        if (used) {
            if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            return;
        }
        used = true;
        // All three callbacks fire synchronously inside show, whereas with Google Mobile Ads
        // dismissal comes only after the user closes the full-screen ad.
        if (cb != null) {
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            cb.onAdDismissedFullScreenContent();
        }
    }
}
