// Stand-in for the ThinkingData Android SDK (small working replacement): the static facade over the
// default ThinkingAnalyticsSDK instance. Calls before init() do nothing (ids answer "").
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public final class TDAnalytics {

    /** Asked for extra properties each time an event is tracked. */
    public interface TDDynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    private TDAnalytics() {
    }

    public static void init(TDConfig config) {
        ThinkingAnalyticsSDK.init(config);
    }

    private static ThinkingAnalyticsSDK sdk() {
        ThinkingAnalyticsSDK sdk = ThinkingAnalyticsSDK.sharedInstance();
        if (sdk == null) {
            ThinkingAnalyticsSDK.debug("call before TDAnalytics.init ignored");
        }
        return sdk;
    }

    public static String getDistinctId() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? "" : sdk.getDistinctId();
    }

    public static String getDeviceId() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? "" : sdk.getDeviceId();
    }

    public static void login(String accountId) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.login(accountId);
    }

    public static void logout() {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.logout();
    }

    public static void setSuperProperties(JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.setSuperProperties(properties);
    }

    public static JSONObject getSuperProperties() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? new JSONObject() : sdk.getSuperProperties();
    }

    public static TDPresetProperties getPresetProperties() {
        ThinkingAnalyticsSDK sdk = sdk();
        return new TDPresetProperties(sdk == null ? null : sdk.getConfig().getContext(),
                sdk == null ? "" : sdk.getDeviceId());
    }

    public static void setDynamicSuperProperties(TDDynamicSuperPropertiesHandler handler) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.setDynamicSuperPropertiesHandler(handler);
    }

    /** Bit flags: 1 app start, 2 app end, 16 crash, 32 install; start and install are tracked here. */
    public static void enableAutoTrack(int autoTrackEventTypes) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.enableAutoTrack(autoTrackEventTypes);
    }

    /** No third-party SDK is linked here, so there is nothing to share with. */
    public static void enableThirdPartySharing(int types) {
        // ThinkingData's SDK passes its ids to the chosen third-party SDKs here; this stub only
        // writes a debug note.
        ThinkingAnalyticsSDK.debug("enableThirdPartySharing(" + types + "): no third-party SDKs here");
    }

    public static void userSet(JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.userSet(properties);
    }

    public static void userSetOnce(JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.userSetOnce(properties);
    }

    public static void track(String eventName, JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.track(eventName, properties);
    }

    public static void track(TDEventModel event) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) sdk.track(event);
    }
}
