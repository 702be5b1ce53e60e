// Stand-in for the AppLovin MAX SDK (plain): banner (MaxAdView) listener.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
