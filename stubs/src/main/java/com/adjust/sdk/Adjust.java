// Stand-in for the Adjust SDK (plain): events, session callback parameters and revenue go to the
// log under the tag "Adjust"; the first session (after the configured start delay) reports an
// organic attribution carrying the SDK's adid; the Google ad id is a generated id kept on the device.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Nothing leaves the device, unlike the Adjust SDK: events and sessions only go to the log, and
 * attribution is always organic. The first onResume schedules the only session, because
 * sessionStarted is never reset, whereas the SDK starts a new one after a long pause.
 */
public final class Adjust {
    static final String TAG = "Adjust";
    private static final String PREFS = "wsstub_adjust";
    private static final String KEY_ADID = "adid";
    private static final String KEY_ATTRIBUTION_SENT = "attribution_sent";
    private static final String KEY_GOOGLE_AD_ID = "google_ad_id";

    private static AdjustConfig config;
    private static boolean sessionStarted;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            Log.w(TAG, "Adjust already initialised");
            return;
        }
        config = adjustConfig;
        Log.i(TAG, "created app_token=" + adjustConfig.appToken + " environment="
                + adjustConfig.environment + " delay_start=" + adjustConfig.delayStart + "s");
    }

    public static void onResume() {
        if (config == null) {
            Log.e(TAG, "onResume before onCreate");
            return;
        }
        Log.d(TAG, "onResume");
        if (sessionStarted) {
            return;
        }
        sessionStarted = true;
        // The delay is not capped, unlike the SDK, which limits it to ten seconds.
        long delayMillis = Math.max(0L, (long) (config.delayStart * 1000));
        new Handler(Looper.getMainLooper()).postDelayed(Adjust::startFirstSession, delayMillis);
    }

    public static void onPause() {
        if (config == null) {
            Log.e(TAG, "onPause before onCreate");
            return;
        }
        Log.d(TAG, "onPause");
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "trackEvent before onCreate: event dropped");
            return;
        }
        if (event.getEventToken() == null || event.getEventToken().isEmpty()) {
            Log.e(TAG, "event without token dropped");
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("type", "event");
            line.put("event_token", event.getEventToken());
            if (event.revenue != null) {
                line.put("revenue", event.revenue);
                line.put("currency", event.currency);
            }
            line.put("order_id", event.orderId);
            line.put("callback_params", new JSONObject(sessionCallbackParameters));
        } catch (Exception e) {
            Log.w(TAG, "event not logged: " + e);
            return;
        }
        Log.i(TAG, line.toString());
    }

    /** The SDK's device id: null until the first session has started, then kept. */
    public static String getAdid() {
        if (config == null) {
            return null;
        }
        return prefs(config.context).getString(KEY_ADID, null);
    }

    /**
     * The id is a random UUID kept in this app's preferences, unlike the SDK, which reads the
     * advertising id from Google Play services.
     */
    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_GOOGLE_AD_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GOOGLE_AD_ID, id).apply();
        }
        final String googleAdId = id;
        new Handler(Looper.getMainLooper()).post(() -> listener.onGoogleAdIdRead(googleAdId));
    }

    private static void startFirstSession() {
        SharedPreferences prefs = prefs(config.context);
        String adid = prefs.getString(KEY_ADID, null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ADID, adid).apply();
        }
        JSONObject line = new JSONObject();
        try {
            line.put("type", "session");
            line.put("adid", adid);
            line.put("callback_params", new JSONObject(sessionCallbackParameters));
        } catch (Exception ignored) {
        }
        Log.i(TAG, line.toString());

        // The attribution of an install is reported once; later sessions find it known.
        if (prefs.getBoolean(KEY_ATTRIBUTION_SENT, false)) {
            return;
        }
        prefs.edit().putBoolean(KEY_ATTRIBUTION_SENT, true).apply();
        AdjustAttribution attribution = AdjustAttribution.organic(adid);
        Log.i(TAG, "attribution " + attribution);
        if (config.onAttributionChangedListener != null) {
            config.onAttributionChangedListener.onAttributionChanged(attribution);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
