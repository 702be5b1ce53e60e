// Stand-in for the ThinkingData Android SDK push helper (small working replacement): the FCM token
// becomes the user property "fcm_token"; a broadcast is a push click only when it carries the
// "te_extras" JSON the push payload adds, every other intent is ignored.
package cn.thinkingdata.analytics.aop.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import org.json.JSONException;
import org.json.JSONObject;

public final class TAPushTrackHelper {
    static final String PUSH_EXTRAS = "te_extras";

    private TAPushTrackHelper() {
    }

    public static void onFcmTokenRegister(String token) {
        if (token == null || token.isEmpty() || !ThinkingAnalyticsSDK.isAutoPushEnabled()) {
            return;
        }
        try {
            TDAnalytics.userSet(new JSONObject().put("fcm_token", token));
        } catch (JSONException ignored) {
        }
    }

    public static void trackBroadcastReceiverNotification(BroadcastReceiver receiver, Context context, Intent intent) {
        String extras = intent == null ? null : intent.getStringExtra(PUSH_EXTRAS);
        if (extras == null) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("#ops_receipt_properties", new JSONObject(extras));
            TDAnalytics.track("te_ops_push_click", properties);
        } catch (JSONException ignored) {
        }
    }
}
