// Stand-in for Firebase Analytics (small working replacement): logEvent and setUserId write one JSON
// line each to android.util.Log under the tag "FirebaseAnalytics"; the app instance id is generated
// once and kept in SharedPreferences. Auto-collected first_open (once) and session_start (each
// process) are logged the same way. No network.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Any event name and any parameters are logged as given: Firebase Analytics rejects names that are
 * too long, malformed or carry a reserved prefix such as firebase_, while this stub writes them
 * out unchanged and never batches anything.
 */
public final class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";

    public static final class Param {
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";

        private Param() {
        }
    }

    private static FirebaseAnalytics instance;

    private final SharedPreferences sp;
    private final String appInstanceId;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private FirebaseAnalytics(Context context) {
        sp = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = sp.getString("app_instance_id", null);
        boolean firstOpen = id == null;
        if (firstOpen) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).apply();
        }
        appInstanceId = id;
        userId = sp.getString("user_id", null);
        if (firstOpen) {
            logEvent("first_open", null);
        }
        logEvent("session_start", null);
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        sp.edit().putString("user_id", id).apply();
        JSONObject line = new JSONObject();
        put(line, "type", "set_user_id");
        put(line, "app_instance_id", appInstanceId);
        put(line, "user_id", id == null ? JSONObject.NULL : id);
        Log.i(TAG, line.toString());
    }

    public synchronized void logEvent(String name, Bundle params) {
        JSONObject paramJson = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                put(paramJson, key, JSONObject.wrap(params.get(key)));
            }
        }
        JSONObject line = new JSONObject();
        put(line, "type", "event");
        put(line, "name", name);
        put(line, "app_instance_id", appInstanceId);
        if (userId != null) {
            put(line, "user_id", userId);
        }
        put(line, "params", paramJson);
        Log.i(TAG, line.toString());
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "param " + key + " dropped: " + e.getMessage());
        }
    }
}
