// Stand-in for the ThinkingData Android SDK (small working replacement): an event whose record with
// the same event id is replaced ("#type":"track_overwrite").
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDOverWritableEvent extends TDEventModel {
    private final String eventId;

    public TDOverWritableEvent(String eventName, JSONObject properties, String eventId) {
        super(eventName, properties);
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
