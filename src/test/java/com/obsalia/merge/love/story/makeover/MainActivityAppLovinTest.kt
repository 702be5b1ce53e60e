/*
 * Drives MainActivity to the resumed state and idles the main looper, then checks three things:
 * the AppLovin initialized flag, that showApplovinDebugger leaves a "showMediationDebugger" line
 * under the "AppLovinSdk" log tag, and that AppLovinPrivacySettings reports user consent.
 */
package com.obsalia.merge.love.story.makeover

import android.os.Looper
import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The AppLovin debugger and UMP consent on the game's activity (either test may run first: neither needs a fresh init). */
@RunWith(RobolectricTestRunner::class)
class MainActivityAppLovinTest {
    /**
     * setup() runs create, start and resume. Idling the main looper afterwards runs the work those
     * callbacks posted, before any assertion.
     */
    private fun resumed() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun applovinInitializedAndDebugger() {
        val activity = resumed()
        assertTrue(activity.isApplovinInitialized)
        activity.showApplovinDebugger()
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").any { it.msg.startsWith("showMediationDebugger") })
    }

    @Test
    fun consentOnFirstResumedActivityGoesToAppLovin() {
        assertTrue(AppLovinPrivacySettings.hasUserConsent(resumed()))
    }
}
