/*
 * Checks the install-referrer ThinkingData event after the main looper has run the work posted at
 * boot. The expected #first_check_id joins four parts with underscores: the stored install session
 * id, the referrer string, 0 and the install time in seconds. This makes the event keyed by the
 * install. The properties repeat the referrer, the install time and the app's version name.
 */
package com.bribetec.wssdk.adjust

import android.os.Looper
import com.bribetec.wssdk.base.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The ws_app_gp_install_referrer event is a first event keyed by the install, carrying the referrer fields. */
@RunWith(RobolectricTestRunner::class)
class AdjustInstallReferrerTest {
    @Test
    fun referrerTrackedOnceWithTheInstallKey() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // The expected referrer appears both inside the check id and as a property.
        val referrer = "utm_source=google-play&utm_medium=organic"
        val event = ShadowLog.getLogsForTag("ThinkingData").map { JSONObject(it.msg) }
            .single { it.optString("#event_name") == "ws_app_gp_install_referrer" }
        val install = Settings.getString(Settings.ID.INSTALL_SESSION_ID.toString())
        // With session id S and a firstInstallTime of 1700000123456 ms, the expected id is
        // S_utm_source=google-play&utm_medium=organic_0_1700000123.
        assertEquals("${install}_${referrer}_0_${info.firstInstallTime / 1000}", event.get("#first_check_id"))
        val props = event.getJSONObject("properties")
        assertEquals(referrer, props.get("app_gp_install_referrer_url"))
        assertEquals(info.firstInstallTime / 1000, props.getLong("app_gp_install_referrer_app_install_time"))
        assertEquals(info.versionName, props.get("app_gp_install_referrer_install_version"))
    }
}
