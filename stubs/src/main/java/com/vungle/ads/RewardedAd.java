// Stand-in for the Vungle SDK (plain): init succeeds, every load fills (posted to the main looper), play runs once.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }

    public void setAdListener(RewardedAdListener adListener) {
        this.adListener = adListener;
    }
}
