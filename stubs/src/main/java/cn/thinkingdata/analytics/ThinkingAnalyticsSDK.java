// Stand-in for the ThinkingData Android SDK (small working replacement): one SDK instance that keeps
// its ids, account and properties in SharedPreferences and "sends" each event or user operation as
// one JSON line to android.util.Log under the tag "ThinkingData". No network.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    /** Every sent event and user operation is one JSON line under this tag. */
    public static final String TAG = "ThinkingData";
    /** Notes printed when enableTrackLog(true) is on. */
    static final String DEBUG_TAG = "ThinkingData.Log";

    static final int AUTO_TRACK_APP_START = 1;
    static final int AUTO_TRACK_APP_INSTALL = 32;

    private static volatile boolean trackLog;
    private static volatile ThinkingAnalyticsSDK defaultInstance;

    private final TDConfig config;
    private final SharedPreferences sp;
    private final String distinctId;
    private final String deviceId;
    private String accountId;
    private final JSONObject superProperties;
    private final JSONObject userProperties;
    private final JSONObject firstChecks;
    private TDAnalytics.TDDynamicSuperPropertiesHandler dynamicHandler;

    /** NTP is not asked here: event times come from the device clock. */
    public static void calibrateTimeWithNtp(String... ntpServers) {
        debug("calibrateTimeWithNtp: no network here, device clock kept (servers "
                + (ntpServers == null ? 0 : ntpServers.length) + ")");
    }

    public static void enableTrackLog(boolean enable) {
        trackLog = enable;
    }

    /** True once the default instance runs with TDConfig.enableAutoPush(); used by the push helper. */
    public static boolean isAutoPushEnabled() {
        ThinkingAnalyticsSDK sdk = defaultInstance;
        return sdk != null && sdk.config.isAutoPush();
    }

    static ThinkingAnalyticsSDK sharedInstance() {
        return defaultInstance;
    }

    static synchronized ThinkingAnalyticsSDK init(TDConfig config) {
        if (defaultInstance == null) {
            defaultInstance = new ThinkingAnalyticsSDK(config);
            debug("init appId=" + config.getAppId() + " serverUrl=" + config.getServerUrl() + " (not contacted) distinctId=" + defaultInstance.distinctId);
        }
        return defaultInstance;
    }

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        Context context = config.getContext();
        sp = context.getSharedPreferences("thinkingdata_" + config.getAppId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String id = sp.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString("distinct_id", id);
        }
        distinctId = id;
        String device = sp.getString("device_id", null);
        if (device == null) {
            device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (device == null || device.isEmpty()) {
                device = UUID.randomUUID().toString().replace("-", "");
            }
            editor.putString("device_id", device);
        }
        deviceId = device;
        editor.apply();
        accountId = sp.getString("account_id", "");
        superProperties = readJson("super_properties");
        userProperties = readJson("user_properties");
        firstChecks = readJson("first_checks");
    }

    private JSONObject readJson(String key) {
        try {
            return new JSONObject(sp.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void saveJson(String key, JSONObject value) {
        sp.edit().putString(key, value.toString()).apply();
    }

    static void debug(String message) {
        if (trackLog) {
            Log.d(DEBUG_TAG, message);
        }
    }

    TDConfig getConfig() {
        return config;
    }

    synchronized String getDistinctId() {
        return distinctId;
    }

    synchronized String getDeviceId() {
        return deviceId;
    }

    synchronized void login(String account) {
        accountId = account == null ? "" : account;
        sp.edit().putString("account_id", accountId).apply();
        debug("login account=" + accountId);
    }

    synchronized void logout() {
        accountId = "";
        sp.edit().remove("account_id").apply();
        debug("logout");
    }

    synchronized void setSuperProperties(JSONObject properties) {
        if (properties == null) {
            return;
        }
        merge(superProperties, properties);
        saveJson("super_properties", superProperties);
        debug("setSuperProperties " + properties);
    }

    synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    synchronized void setDynamicSuperPropertiesHandler(TDAnalytics.TDDynamicSuperPropertiesHandler handler) {
        dynamicHandler = handler;
    }

    /** Install is tracked once per install, start at the call; other auto-track types are not tracked. */
    synchronized void enableAutoTrack(int types) {
        // In this stub, the app-end (2) and crash (16) flags record nothing, unlike ThinkingData's
        // SDK, which sends ta_app_end and ta_app_crash for them.
        if ((types & AUTO_TRACK_APP_INSTALL) != 0 && !sp.getBoolean("install_tracked", false)) {
            sp.edit().putBoolean("install_tracked", true).apply();
            track("ta_app_install", new JSONObject());
        }
        if ((types & AUTO_TRACK_APP_START) != 0) {
            track("ta_app_start", new JSONObject());
        }
    }

    synchronized void userSet(JSONObject properties) {
        if (properties == null || properties.length() == 0) {
            return;
        }
        merge(userProperties, properties);
        saveJson("user_properties", userProperties);
        send("user_set", null, copy(properties), null, null);
    }

    /** Only keys that were never set before are sent and kept. */
    synchronized void userSetOnce(JSONObject properties) {
        if (properties == null) {
            return;
        }
        JSONObject fresh = new JSONObject();
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!userProperties.has(key)) {
                put(fresh, key, properties.opt(key));
            }
        }
        if (fresh.length() == 0) {
            debug("user_setOnce: every key was set before " + properties);
            return;
        }
        merge(userProperties, fresh);
        saveJson("user_properties", userProperties);
        send("user_setOnce", null, fresh, null, null);
    }

    synchronized void track(String eventName, JSONObject properties) {
        send("track", eventName, eventProperties(properties), null, null);
    }

    synchronized void track(TDEventModel event) {
        if (event instanceof TDFirstEvent) {
            String checkId = ((TDFirstEvent) event).getFirstCheckId();
            if (checkId == null || checkId.isEmpty()) {
                checkId = deviceId;
            }
            String key = event.getEventName() + "/" + checkId;
            if (firstChecks.has(key)) {
                debug("first event already sent: " + key);
                return;
            }
            put(firstChecks, key, System.currentTimeMillis());
            saveJson("first_checks", firstChecks);
            send("track", event.getEventName(), eventProperties(event.getProperties()), "#first_check_id", checkId);
        } else if (event instanceof TDUpdatableEvent) {
            send("track_update", event.getEventName(), eventProperties(event.getProperties()), "#event_id",
                    ((TDUpdatableEvent) event).getEventId());
        } else if (event instanceof TDOverWritableEvent) {
            send("track_overwrite", event.getEventName(), eventProperties(event.getProperties()), "#event_id",
                    ((TDOverWritableEvent) event).getEventId());
        } else if (event != null) {
            track(event.getEventName(), event.getProperties());
        }
    }

    /** Super properties, then the dynamic ones asked for now, then the event's own properties. */
    private JSONObject eventProperties(JSONObject properties) {
        // Events here carry none of the preset properties such as #os or #device_id, which
        // ThinkingData's SDK adds to each event on its own.
        JSONObject result = copy(superProperties);
        if (dynamicHandler != null) {
            try {
                merge(result, dynamicHandler.getDynamicSuperProperties());
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "dynamic super properties failed: " + e);
            }
        }
        merge(result, properties);
        return result;
    }

    private void send(String type, String eventName, JSONObject properties, String idKey, String idValue) {
        JSONObject line = new JSONObject();
        put(line, "#type", type);
        if (eventName != null) {
            put(line, "#event_name", eventName);
        }
        put(line, "#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        put(line, "#distinct_id", distinctId);
        if (!accountId.isEmpty()) {
            put(line, "#account_id", accountId);
        }
        if (idKey != null) {
            put(line, idKey, idValue);
        }
        put(line, "properties", properties);
        // Each line goes only to logcat in this stub, unlike ThinkingData's SDK, which stores
        // events locally and uploads them in batches to the configured server url.
        Log.i(TAG, line.toString());
    }

    static JSONObject copy(JSONObject source) {
        JSONObject result = new JSONObject();
        merge(result, source);
        return result;
    }

    static void merge(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            put(target, key, source.opt(key));
        }
    }

    static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            Log.w(DEBUG_TAG, "property " + key + " dropped: " + e.getMessage());
        }
    }
}
