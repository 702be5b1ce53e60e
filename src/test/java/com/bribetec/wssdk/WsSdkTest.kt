package com.bribetec.wssdk

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.base.Activator
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.Settings.ID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Jobs through the booted app (backend stand-in up). ws.init runs once per JVM, so no test here
 * needs a fresh init: each starts from "booted and activated".
 */
@RunWith(RobolectricTestRunner::class)
class WsSdkTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() { server = BackendServer.start(18089) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun token() = Settings.getString(ID.ACTIVATION_TOKEN.name)
    private fun logs(tag: String, text: String) = ShadowLog.getLogsForTag(tag).map { it.msg }.filter { text in it }

    @Before
    fun activated() = waitUntil("boot activation") { token().isNotEmpty() }

    @Test
    fun higherVersionCodeTakesUpgrade() {
        // 152 is below the 153 the boot stored, so activate takes the upgrade path: a new token,
        // same user id.
        val (oldToken, userId) = token() to Settings.getString(ID.USER_ID.name)
        Settings.putInt(ID.ACTIVATION_LAST_VERSION_CODE.name, 152)
        Activator.activate(app)
        waitUntil("upgrade") { Settings.getInt(ID.ACTIVATION_LAST_VERSION_CODE.name) == 153 }
        assertNotEquals(oldToken, token())
        assertEquals(userId, Settings.getString(ID.USER_ID.name))
        waitUntil("tracked") { logs("ThinkingData", "\"activate_type\":\"upgrade\"").any { "\"error_code\":2000" in it } }
    }

    @Test
    fun unknownTokenLeadsToFreshActivation() {
        val userId = Settings.getString(ID.USER_ID.name)
        // A token the server does not know: the upgrade attempt is tracked with error_code 1001
        // and the token is cleared before a fresh activation.
        Settings.edit().putString(ID.ACTIVATION_TOKEN.name, "stale").putInt(ID.ACTIVATION_LAST_VERSION_CODE.name, 152).apply()
        Activator.activate(app)
        waitUntil("1001 clears the token") { token().isEmpty() }
        assertTrue(logs("ThinkingData", "\"activate_type\":\"upgrade\"").single().contains("\"error_code\":1001"))
        // the retry sleeps 5 s on the activator thread (timing: ActivatorRetryTest); wake it
        val activator = { Thread.getAllStackTraces().keys.find { it.name == "activator" } }
        // Found by thread name; a sleep frame on its stack shows the retry is waiting, and
        // interrupt() ends the wait early.
        waitUntil("retry waiting") { activator()?.stackTrace?.any { it.methodName == "sleep" } == true }
        activator()!!.interrupt()
        waitUntil("fresh activation") { token().isNotEmpty() }
        assertTrue(logs("ThinkingData", "\"activate_type\":\"new\"").last().contains("\"error_code\":2000"))
        assertEquals(userId, Settings.getString(ID.USER_ID.name))
    }

    @Test
    fun changedIdsAreBoundOnceAfterDebounce() {
        // idleFor moves the main looper's clock without real waiting; the short real sleeps let
        // background threads run.
        val step = { ms: Long -> shadowOf(app.mainLooper).idleFor(Duration.ofMillis(ms)) }
        repeat(6) { step(1000); Thread.sleep(20) } // let boot-time id changes (Adjust's delayed start) land
        // First change at 0 ms, second at 3000 ms; at 7900 ms nothing is bound, by 8100 ms both
        // ids are, so the wait ends 4900 to 5100 ms after the last change.
        Settings.putString(ID.GOOGLE_AD_ID.name, "gaid-x")
        step(3000)
        Settings.putString(ID.ADJUST_ID.name, "adjust-x")
        step(4900) // 7.9 s after the first change: the wait restarted at the second one
        assertTrue(logs(ws.TAG, "gaid-x").none { "bindAccount() obj" in it })
        step(200)
        waitUntil("bound") { Settings.getString(ID.ACCOUNT_BIND_ADJUST_ID.name) == "adjust-x" }
        assertEquals("gaid-x", Settings.getString(ID.ACCOUNT_BIND_GOOGLE_AD_ID.name))
        // Six more seconds with no change must not bind again: one bindAccount log with the ad id.
        step(6000)
        assertEquals(1, logs(ws.TAG, "bindAccount() obj=[{\"ad_id\":\"gaid-x\"").size)
    }

    @Test
    fun loginLogout() {
        // login sets the user id that getUserId returns; logout resets it to "".
        ws.login("acc")
        assertEquals("acc", ws.getUserId())
        ws.logout()
        assertEquals("", ws.getUserId())
    }

    @Test
    fun idsAndValuesAnswerFromTheirSources() {
        assertTrue(ws.getDistinctId().isNotEmpty() && ws.getDeviceId().isNotEmpty())
        assertEquals(Settings.getString(ID.TD_DISTINCT_ID.name), ws.getDistinctId())
        assertEquals(Settings.getString(ID.TD_DEVICE_ID.name), ws.getDeviceId())
        // The country asserted first is the test environment's locale, which getCountryCode then
        // matches.
        assertEquals("US", app.resources.configuration.locales[0].country)
        assertEquals("US", ws.getCountryCode())
        // 2.5 is exact in float and double, so a delta of 0 holds.
        Settings.putFloat(ID.ADS_REWARD_FILL_ECPM_FIRST.name, 2.5f)
        assertEquals(2.5, ws.getUserValue(), 0.0)
        assertEquals("1.9.2", ws.getVersion())
    }

    @Test
    fun throwingGameCallbackIsReported() {
        // The test only registers the listener and waits; the throw must be caught and tracked as
        // a ws_app_exception event carrying the message.
        ws.setRemoteConfigListener(object : RemoteConfigListener {
            override fun onRemoteConfigUpdated() = throw IllegalStateException("game threw")
        })
        waitUntil("reported") { logs("ThinkingData", "\"ws_app_exception\"").any { "game threw" in it } }
    }
}
