// Stand-in for the AppLovin MAX SDK (plain): one network's answer within a waterfall.
package com.applovin.mediation;

import android.os.Bundle;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    /** The network that answered. */
    public static class MediatedNetwork {
        private final String name;

        MediatedNetwork(String name) {
            this.name = name;
        }

        public String getName() { return name; }
    }

    private final AdLoadState adLoadState;
    private final MediatedNetwork mediatedNetwork;
    private final Bundle credentials;
    private final long latencyMillis;

    public MaxNetworkResponseInfo(AdLoadState adLoadState, String networkName, Bundle credentials, long latencyMillis) {
        this.adLoadState = adLoadState;
        this.mediatedNetwork = new MediatedNetwork(networkName);
        this.credentials = credentials;
        this.latencyMillis = latencyMillis;
    }

    public AdLoadState getAdLoadState() { return adLoadState; }
    public MediatedNetwork getMediatedNetwork() { return mediatedNetwork; }
    public Bundle getCredentials() { return credentials; }
    public long getLatencyMillis() { return latencyMillis; }
    public boolean isBidding() { return true; }
    public MaxError getError() { return null; }
}
