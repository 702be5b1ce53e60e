// Stand-in for the AppLovin MAX SDK (plain): privacy settings, stored in memory.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
        Log.i("AppLovinSdk", "setHasUserConsent " + value);
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        isAgeRestrictedUser = value;
        Log.i("AppLovinSdk", "setIsAgeRestrictedUser " + value);
    }
}
