// Stand-in for the ThinkingData Android SDK (small working replacement): an event whose record with
// the same event id is updated ("#type":"track_update").
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDUpdatableEvent extends TDEventModel {
    private final String eventId;

    public TDUpdatableEvent(String eventName, JSONObject properties, String eventId) {
        super(eventName, properties);
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
