package com.bribetec.wssdk

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.Settings.ID
import com.obsalia.merge.love.story.makeover.LApplication
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The app booted from the manifest runs ws.init through, and the first start activates. */
@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() { server = BackendServer.start(18089) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Test
    fun firstStartInitialisesSdkAndActivates() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LApplication)
        assertSame(app, AppManager.application)
        assertTrue(ShadowLog.getLogsForTag(ws.TAG).any { it.msg == "IAP.init" }) // the last manager ran
        assertTrue(ShadowLog.getLogsForTag("ws").none { it.msg.startsWith("ws.init() error") })
        val activated = { ShadowLog.getLogsForTag("ThinkingData").map { it.msg }.filter { "\"ws_app_activate\"" in it } }
        // Activation finishes after init returns, so the test polls for both the stored token and
        // the tracked event.
        waitUntil("no activation") { Settings.getString(ID.ACTIVATION_TOKEN.name).isNotEmpty() && activated().isNotEmpty() }
        assertTrue(Settings.getString(ID.USER_ID.name).matches(Regex("\\d+")))
        assertTrue(Settings.getLong(ID.ACTIVATION_FIRST_TIMESTAMP.name) > 0)
        // 153 is the version code this app boots with; WsSdkTest sets 152 to look like an older
        // install.
        assertEquals(153, Settings.getInt(ID.ACTIVATION_LAST_VERSION_CODE.name))
        // single() fails if the first start tracked activation more than once.
        val event = activated().single()
        assertTrue(event, "\"activate_type\":\"new\"" in event && "\"error_code\":2000" in event)
    }
}
