/*
 * Drives the game's MainActivity through Robolectric lifecycles and counts Adjust log lines. It
 * checks that the act01 activation event goes out once and that Adjust onResume and onPause
 * alternate even when two activities overlap.
 */
package com.bribetec.wssdk.adjust

import com.bribetec.wssdk.base.Settings
import com.obsalia.merge.love.story.makeover.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Rules: the activate event goes out once, after the first resume; Adjust resume/pause strictly alternate. */
@RunWith(RobolectricTestRunner::class)
class AdjustFirstResumeTest {
    private fun adjust(match: String) = ShadowLog.getLogsForTag("Adjust").map { it.msg }.filter { it.contains(match) }

    @Test
    fun activateOnceAfterFirstResumeAndResumePauseAlternate() {
        assertEquals(listOf<String>(), adjust("act01"))
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, adjust("\"event_token\":\"act01\"").size)
        assertEquals(true, Settings.getBoolean(Settings.ID.ACTIVATION_ADJUST.toString()))
        first.pause().resume()
        // The second activity adds no onResume while the first is resumed, and of the two pauses
        // that follow only the later one logs onPause, so the log stays strictly alternating.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup() // resumed with no pause between
        first.pause()
        second.pause()
        first.resume()
        // A later resume does not send the activation again.
        assertEquals(1, adjust("act01").size)
        assertEquals(listOf("onResume", "onPause", "onResume", "onPause", "onResume"), adjust("on").filter { it == "onResume" || it == "onPause" })
    }
}
