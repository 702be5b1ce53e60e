package com.bribetec.wssdk

import android.content.Intent
import cn.thinkingdata.analytics.TDAnalytics
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.firebase.FCMService
import com.obsalia.merge.love.story.makeover.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** A/B test values, events, properties, sampling and push tokens on the booted app, once the boot's remote-config fetch is handled. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            // The template is written to a temp file and its path is set as a system property
            // before the server starts.
            System.setProperty("wsstub.remote_config", File.createTempFile("rcfg", ".json").apply {
                // data_sampling_config holds JSON as an escaped string: names with the
                // game_app_lvl_ prefix get sampling rate 0, except game_app_lvl_up from the keep
                // list.
                writeText("""{"ab_group":"blue","data_sampling_config":"{\"version\":2,\"config_list\":[{\"name\":\"game_event\",""" +
                    """\"sampling_rate\":0,\"keep_event_list\":[\"game_app_lvl_up\"],\"sampling_event_prefix\":\"game_app_lvl_\"}]}"}""")
            }.path)
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /**
     * The 2 compared here is the "version":2 in the template above; waitUntil's default 5000 ms
     * applies.
     */
    @Before
    fun fetched() = waitUntil("no fetch") { TDAnalytics.getSuperProperties().optInt("sampling_version_code") == 2 }

    /**
     * Lines that are not JSON objects fail to parse and are dropped rather than failing the test.
     */
    private fun lines(tag: String) = ShadowLog.getLogsForTag(tag).mapNotNull { runCatching { JSONObject(it.msg) }.getOrNull() }
    /**
     * lastOrNull takes the latest event with that name when several were logged.
     */
    private fun td(event: String) = lines("ThinkingData").lastOrNull { it.opt("#event_name") == event }?.getJSONObject("properties")
    private fun fb(event: String) = lines("FirebaseAnalytics").lastOrNull { it.opt("name") == event }?.getJSONObject("params")
    /**
     * Gives one entry per user_set line, null where that line lacks the key, so callers test
     * membership.
     */
    private fun userSet(key: String) = lines("ThinkingData").filter { it.opt("#type") == "user_set" }.map { it.getJSONObject("properties").opt(key) }

    @Test
    fun abTestParamAnswersTheTemplate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("blue", activity.getABTestParam("ab_group"))
    }

    @Test
    fun logEventReachesFirebaseAndThinkingData() {
        // Params arrive as a JSON string; the asserts below expect its fields to reach both sinks
        // unchanged.
        ws.logEvent("game_app_level", """{"level":3,"name":"a"}""")
        val params = fb("game_app_level")!!
        assertEquals(3, params.getInt("level"))
        assertEquals("a", params.getString("name"))
        val props = td("game_app_level")!!
        assertEquals(3, props.getInt("level"))
        assertEquals("a", props.getString("name"))
        assertEquals(ws.getVersion(), props.getString("sdk_version"))
        // Besides the game's fields, the ThinkingData event must carry the SDK's session ids,
        // sequence number, sampling score and time since launch.
        assertTrue(props.getString("launch_session_id").isNotEmpty() && props.getString("install_session_id").isNotEmpty())
        assertTrue(props.getInt("launch_seq_num") >= 1 && props.has("sampling_score"))
        assertTrue(props.getDouble("ts_since_launch") in 0.0..60.0)
    }

    @Test
    fun logEventPrefixEmptyNameAndInvalidJson() {
        // Without the game_app_ prefix the event still reaches Firebase but not ThinkingData; an
        // empty name or unparseable JSON reaches neither.
        ws.logEvent("level_plain", """{"level":3}""")
        ws.logEvent("", """{"level":3}""")
        ws.logEvent("game_app_bad", "{oops")
        assertNotNull(fb("level_plain"))
        assertNull(td("level_plain"))
        assertNull(fb(""))
        assertNull(fb("game_app_bad"))
        assertNull(td("game_app_bad"))
    }

    @Test
    fun propertiesAndDataHandlerChangeTheNextEvent() {
        // The handler captures coins, and each event reads it when logged: game_app_a gets 120,
        // game_app_b gets 121.
        var coins = 120
        ws.setLogStaticSuperProperty("""{"channel":"demo"}""")
        ws.setLogUserProperty("""{"vip":true}""")
        ws.setLogDataHandler(object : ExternalDataHandler {
            override fun getDynamicSuperProperties() = """{"coins":$coins}"""
        })
        ws.logEvent("game_app_a", "")
        coins = 121
        ws.logEvent("game_app_b", "")
        assertEquals("demo", td("game_app_a")!!.getString("channel"))
        assertEquals(120, td("game_app_a")!!.getInt("coins"))
        assertEquals(121, td("game_app_b")!!.getInt("coins"))
        assertTrue(true in userSet("vip"))
    }

    @Test
    fun samplingConfigFromTheTemplateDropsOrKeeps() {
        // Traced against the template: lvl_3 has the sampled prefix at rate 0 and is dropped,
        // lvl_up is on the keep list, win does not match the prefix.
        ws.logEvent("game_app_lvl_3", "{}")
        ws.logEvent("game_app_lvl_up", "{}")
        ws.logEvent("game_app_win", "{}")
        assertNull(td("game_app_lvl_3"))
        assertNotNull(td("game_app_lvl_up"))
        assertNotNull(td("game_app_win"))
    }

    @Test
    fun newFcmTokenGoesToThePushHelper() {
        val intent = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1")
        // The service is created and started with the NEW_TOKEN intent; the token must appear as a
        // user_set value.
        Robolectric.buildService(FCMService::class.java, intent).create().startCommand(0, 1)
        assertTrue("tok-1" in userSet("fcm_token"))
    }
}
