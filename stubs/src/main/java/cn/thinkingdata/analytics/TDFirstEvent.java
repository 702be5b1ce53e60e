// Stand-in for the ThinkingData Android SDK (small working replacement): an event sent once per
// first-check id (the device id when none is set).
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDFirstEvent extends TDEventModel {
    private String firstCheckId;

    public TDFirstEvent(String eventName, JSONObject properties) {
        super(eventName, properties);
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }

    public String getFirstCheckId() {
        return firstCheckId;
    }
}
