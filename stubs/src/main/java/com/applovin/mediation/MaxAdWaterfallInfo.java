// Stand-in for the AppLovin MAX SDK (plain): the waterfall behind a load.
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final String name;
    private final List<MaxNetworkResponseInfo> networkResponses;
    private final long latencyMillis;

    public MaxAdWaterfallInfo(String name, List<MaxNetworkResponseInfo> networkResponses, long latencyMillis) {
        this.name = name;
        this.networkResponses = networkResponses;
        this.latencyMillis = latencyMillis;
    }

    public String getName() { return name; }
    public String getTestName() { return "control"; }
    public long getLatencyMillis() { return latencyMillis; }
    public List<MaxNetworkResponseInfo> getNetworkResponses() { return networkResponses; }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{name=" + name + ", responses=" + networkResponses.size() + "}";
    }
}
