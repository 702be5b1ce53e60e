// Stand-in for the ThinkingData Android SDK (small working replacement): base of the special events.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public abstract class TDEventModel {
    private final String eventName;
    private final JSONObject properties;

    TDEventModel(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
