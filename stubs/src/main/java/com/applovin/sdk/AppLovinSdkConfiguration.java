// Stand-in for the AppLovin MAX SDK (plain): the configuration handed to the init callback.
package com.applovin.sdk;

import android.content.Context;
import java.util.Locale;

public class AppLovinSdkConfiguration {
    private final Context context;

    AppLovinSdkConfiguration(Context context) {
        this.context = context;
    }

    /** The country of the device's locale, e.g. "US"; "" when it has none. */
    public String getCountryCode() {
        Locale locale = context != null
                ? context.getResources().getConfiguration().getLocales().get(0)
                : Locale.getDefault();
        return locale.getCountry();
    }
}
