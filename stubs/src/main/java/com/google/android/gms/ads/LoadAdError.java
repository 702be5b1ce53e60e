// Stand-in for Google Mobile Ads (plain): init succeeds, every load fills (posted to the main looper), show runs once.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
