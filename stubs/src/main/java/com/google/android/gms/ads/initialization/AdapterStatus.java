// Stand-in for Google Mobile Ads (plain): init succeeds, every load fills (posted to the main looper), show runs once.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { READY }

    private final State initializationState;

    public AdapterStatus(State initializationState) {
        this.initializationState = initializationState;
    }

    public State getInitializationState() {
        return initializationState;
    }
}
