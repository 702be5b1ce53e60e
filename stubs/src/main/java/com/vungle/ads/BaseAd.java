// Stand-in for the Vungle SDK (plain): init succeeds, every load fills (posted to the main looper), play runs once.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** One full-screen ad: load fills it, play shows it once. */
public abstract class BaseAd {
    protected BaseAdListener adListener;
    private boolean loaded;

    protected BaseAd(Context context, String placementId, AdConfig adConfig) {
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded(this);
        });
    }

    public void play() {
        play(null);
    }

    /** Start -> impression -> (rewarded: reward) -> end; the ad must be loaded again before the next play. */
    public void play(Context context) {
        BaseAdListener listener = adListener;
        if (listener == null) return;
        if (!loaded) {
            listener.onAdFailedToPlay(this, new VungleError(210, "Ad is not loaded"));
            return;
        }
        loaded = false;
        listener.onAdStart(this);
        listener.onAdImpression(this);
        if (listener instanceof RewardedAdListener) ((RewardedAdListener) listener).onAdRewarded(this);
        listener.onAdEnd(this);
    }
}
