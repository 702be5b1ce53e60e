// Stand-in for the AppLovin MAX SDK (plain): shared part of MaxInterstitialAd and MaxRewardedAd.
// loadAd fills one ad (posted to the main looper); showAd runs displayed -> revenue paid ->
// (rewarded) -> hidden, and the ad is then used up.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class FullscreenAd {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        long start = SystemClock.uptimeMillis();
        Log.i("AppLovinSdk", "loadAd " + format + " adUnitId=[" + adUnitId + "]");
        MAIN.post(() -> {
            ad = new MaxAd(adUnitId, format, SystemClock.uptimeMillis() - start);
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) {
            Log.w("AppLovinSdk", "showAd " + format + " adUnitId=[" + adUnitId + "]: no ad loaded");
            return;
        }
        ad = null;
        Log.i("AppLovinSdk", "showAd " + shown);
        MAIN.post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(shown, new MaxReward());
            }
            if (listener != null) listener.onAdHidden(shown);
        });
    }
}
