// Stand-in for the ThinkingData Android SDK (small working replacement): the project's app id,
// receiver url (kept, never contacted) and the auto-push switch.
package cn.thinkingdata.analytics;

import android.content.Context;

public class TDConfig {
    private final Context context;
    private final String appId;
    private final String serverUrl;
    private boolean autoPush;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId == null ? "" : appId;
        this.serverUrl = serverUrl == null ? "" : serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    /** Lets TAPushTrackHelper report the FCM token as a user property. */
    public void enableAutoPush() {
        autoPush = true;
    }

    boolean isAutoPush() {
        return autoPush;
    }

    Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    String getServerUrl() {
        return serverUrl;
    }
}
