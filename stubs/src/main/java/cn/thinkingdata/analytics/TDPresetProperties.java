// Stand-in for the ThinkingData Android SDK (small working replacement): the preset properties read
// from the device and app at the time of the call.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

public class TDPresetProperties {
    private final JSONObject properties = new JSONObject();

    TDPresetProperties(Context context, String deviceId) {
        ThinkingAnalyticsSDK.put(properties, "#os", "Android");
        ThinkingAnalyticsSDK.put(properties, "#os_version", Build.VERSION.RELEASE);
        ThinkingAnalyticsSDK.put(properties, "#device_model", Build.MODEL);
        ThinkingAnalyticsSDK.put(properties, "#device_id", deviceId);
        ThinkingAnalyticsSDK.put(properties, "#system_language", Locale.getDefault().getLanguage());
        // Only these few keys are filled in this stub, while ThinkingData's SDK also reports
        // screen size, carrier and network type.
        ThinkingAnalyticsSDK.put(properties, "#zone_offset",
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0);
        if (context != null) {
            ThinkingAnalyticsSDK.put(properties, "#bundle_id", context.getPackageName());
            try {
                ThinkingAnalyticsSDK.put(properties, "#app_version",
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception ignored) {
            }
        }
    }

    public JSONObject toEventPresetProperties() {
        return ThinkingAnalyticsSDK.copy(properties);
    }
}
