// Stand-in for the AppLovin MAX SDK (plain): one instance per process; initializeSdk calls back once
// (posted to the main looper); the country code comes from the device locale.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkConfiguration configuration;
    private String mediationProvider;
    private String userIdentifier;
    private boolean initialized;

    private AppLovinSdk(Context context) {
        this.context = context;
        this.configuration = new AppLovinSdkConfiguration(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    /**
     * Initialization here always calls back after one post to the main looper and does no network
     * work, unlike the real SDK, which fetches its configuration before calling back.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "initializeSdk mediationProvider=[" + mediationProvider + "] userIdentifier=[" + userIdentifier + "]");
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * This stub only logs, whereas the real SDK opens the Mediation Debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "showMediationDebugger: mediation debugger shown (stand-in, initialized=" + initialized + ")");
    }
}
