// Stand-in for the AppLovin MAX SDK (plain): one filled ad with a fixed revenue of 0.001 USD and a
// one-entry waterfall (the network that filled it).
package com.applovin.mediation;

import android.os.Bundle;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class MaxAd {
    public static final double REVENUE = 0.001;
    public static final String NETWORK_NAME = "AppLovin";
    private static final AtomicInteger counter = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId;
    private final long requestLatencyMillis;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, MaxAdFormat format, long requestLatencyMillis) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.creativeId = "creative-" + counter.incrementAndGet();
        this.requestLatencyMillis = requestLatencyMillis;
        Bundle credentials = new Bundle();
        credentials.putString("placement_id", getNetworkPlacement());
        MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED, NETWORK_NAME, credentials, requestLatencyMillis);
        this.waterfall = new MaxAdWaterfallInfo(adUnitId, Collections.singletonList(response), requestLatencyMillis);
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdFormat getFormat() { return format; }
    public String getNetworkName() { return NETWORK_NAME; }
    public String getNetworkPlacement() { return adUnitId + "-placement"; }
    public String getPlacement() { return ""; }
    public String getCreativeId() { return creativeId; }
    public String getAdReviewCreativeId() { return creativeId; }
    public double getRevenue() { return REVENUE; }
    public String getRevenuePrecision() { return "exact"; }
    public long getRequestLatencyMillis() { return requestLatencyMillis; }
    public MaxAdWaterfallInfo getWaterfall() { return waterfall; }

    @Override
    public String toString() {
        return "MaxAd{format=" + format + ", adUnitId=" + adUnitId + ", network=" + NETWORK_NAME
                + ", revenue=" + REVENUE + ", creativeId=" + creativeId + "}";
    }
}
