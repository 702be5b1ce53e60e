// Stand-in for the AppLovin MAX SDK (plain): a load or display error.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public MaxAdWaterfallInfo getWaterfall() { return null; }
    public long getRequestLatencyMillis() { return 0; }
    public int getMediatedNetworkErrorCode() { return 0; }
    public String getMediatedNetworkErrorMessage() { return ""; }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
