/*
 * Serves remote config from a temp file through the backend on port 18089 and checks ws's listener
 * and typed getters against it. A listener set before the fetch is handled and one set after it
 * are each told exactly once. server_address is expected from ws_config.json, not the remote file.
 * Rewriting the file and publishing an update must activate the new value before the listener is
 * told a second time.
 */
package com.bribetec.wssdk.firebase

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.RemoteConfigListener
import com.bribetec.wssdk.waitUntil
import com.bribetec.wssdk.ws
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** After the boot's fetch, a listener set before or after it is told once; values come from ws_config.json first;
 * a pushed update is activated. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigListenerTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            System.setProperty("wsstub.remote_config", File.createTempFile("rcfg", ".json").apply {
                writeText("""{"ab_group":"blue","ab_level":3,"ab_flag":true,"ab_ratio":0.25,"server_address":"http://remote.invalid"}""")
            }.path)
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }


    /**
     * Counts calls so the test can tell a single notice from a repeated one.
     */
    private fun counting(n: AtomicInteger) = object : RemoteConfigListener {
        override fun onRemoteConfigUpdated() { n.incrementAndGet() }
    }

    @Test
    fun listenerSetBeforeOrAfterFetchIsToldOnce() {
        val before = AtomicInteger()
        val after = AtomicInteger()
        ws.setRemoteConfigListener(counting(before)) // main looper paused: the fetch is not handled yet
        waitUntil("listener called before") { before.get() == 1 }
        ws.setRemoteConfigListener(counting(after))
        waitUntil("listener called after") { after.get() == 1 }
        // Waits, then runs anything still queued on the main looper, so a late extra call would
        // show in the counts.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(1, before.get())
        assertEquals(1, after.get())
        assertEquals("blue", ws.getRemoteConfigStringValue("ab_group"))
        assertEquals(3L, ws.getRemoteConfigLongValue("ab_level"))
        assertTrue(ws.getRemoteConfigBoolValue("ab_flag"))
        assertEquals(0.25, ws.getRemoteConfigDoubleValue("ab_ratio"), 0.0)
        // The remote file gives another address, so this value has to come from ws_config.json.
        assertEquals("http://127.0.0.1:18089", ws.getRemoteConfigStringValue("server_address"))

        // a real-time update is activated before the listener is told
        File(System.getProperty("wsstub.remote_config")).writeText("""{"ab_group":"green"}""")
        // publishUpdate pushes the rewritten file, and the listener's count reaching 2 marks the
        // update.
        FirebaseManager.remoteConfig!!.publishUpdate()
        waitUntil("listener called on update") { after.get() == 2 }
        // Read right after the listener's second call, so the new value must already be active.
        assertEquals("green", ws.getRemoteConfigStringValue("ab_group"))
    }
}
