/*
 * Reads what ws.sendKeyEvent leaves in the Robolectric log: Adjust event JSON lines and the
 * properties of ws_app_send_adjust_event ThinkingData events. One test checks which keys produce
 * an Adjust token. The other checks that the session callback parameters come from the stored user
 * and ThinkingData ids.
 */
package com.bribetec.wssdk.adjust

import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** sendKeyEvent, and the session callback parameters that follow USER_ID and THINKING_DATA_ID. */
@RunWith(RobolectricTestRunner::class)
class AdjustEventsTest {
    private fun events() = ShadowLog.getLogsForTag("Adjust").map { it.msg }.filter { it.startsWith("{\"type\":\"event\"") }.map { JSONObject(it) }
    private fun tracked() = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
        .filter { it.optString("#event_name") == "ws_app_send_adjust_event" }.map { it.getJSONObject("properties") }

    @Test
    fun sendKeyEventSendsTheConfiguredToken() {
        // Of these three keys only the first yields an Adjust event; the unprefixed key and the
        // unknown key send nothing and track nothing, as the single-entry assertions below
        // require.
        ws.sendKeyEvent("adjust_event_token_purchase")
        ws.sendKeyEvent("event_token_purchase")
        ws.sendKeyEvent("adjust_event_token_unknown")
        assertEquals(listOf("pur01"), events().map { it.getString("event_token") })
        val props = tracked().single()
        assertEquals("adjust_event_token_purchase", props.get("adjust_event_name"))
        assertEquals("pur01", props.get("adjust_event_token"))
    }

    @Test
    fun sessionParametersFollowUserAndThinkingDataIds() {
        // Both ids are stored before the event is sent, so the callback parameters on that event
        // already hold them.
        Settings.putString(Settings.ID.USER_ID.toString(), "u-7")
        Settings.putString(Settings.ID.THINKING_DATA_ID.toString(), "td-7")
        ws.sendKeyEvent("adjust_event_token_ads")
        assertEquals("""{"activate_id":"u-7","ta_distinct_id":"td-7"}""", events().single().getJSONObject("callback_params").toString())
    }
}
