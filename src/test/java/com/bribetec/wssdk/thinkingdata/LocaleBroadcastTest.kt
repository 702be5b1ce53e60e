/*
 * Sends the system locale-changed and time-zone-changed broadcasts to the application and checks
 * that the next ThinkingData user-property line follows the new default. Each broadcast is
 * delivered by idling the main looper, and the properties are then read from the last
 * "ThinkingData" log line that carries "language".
 */
package com.bribetec.wssdk.thinkingdata

import android.content.Intent
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** A locale or time-zone broadcast refreshes the ThinkingData user properties. */
@RunWith(RobolectricTestRunner::class)
class LocaleBroadcastTest {
    private fun broadcast(action: String): JSONObject {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        // Idling the main looper delivers the broadcast to its receivers before the log is read.
        ShadowLooper.idleMainLooper()
        return ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg).getJSONObject("properties") }.last { it.has("language") }
    }

    @Test
    fun localeOrTimeZoneBroadcastRefreshesUserProperties() {
        ShadowLooper.idleMainLooper() // the boot's own updates first
        Locale.setDefault(Locale.FRANCE)
        assertEquals("fr", broadcast(Intent.ACTION_LOCALE_CHANGED).getString("language"))
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        assertEquals("UTC+0530", broadcast(Intent.ACTION_TIMEZONE_CHANGED).getString("app_time_zone"))
    }
}
