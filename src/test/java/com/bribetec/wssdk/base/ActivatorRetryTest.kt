package com.bribetec.wssdk.base

import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowLog

/** With the backend down, activation is retried 5 s after a failure, 20 s from the fifth retry on. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ActivatorRetryTest {
    private val fail = "activate onFailure"
    private val attempt = "Activator.activate() appVersion"
    private val seen = ConcurrentHashMap<String, Long>() // "<log text>#<count>" -> when first seen

    private fun count(text: String) = ShadowLog.getLogsForTag("ws").count { it.msg.startsWith(text) }
    private fun waitSeen(key: String): Long {
        val end = System.currentTimeMillis() + 8000
        while (seen[key] == null) {
            assertTrue(key, System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return seen[key]!!
    }

    @Test
    fun serverDownRetriesAfter5sThen20s() {
        thread(isDaemon = true) {
            while (true) {
                listOf(fail, attempt).forEach { seen.putIfAbsent("$it#${count(it)}", System.currentTimeMillis()) }
                Thread.sleep(10)
            }
        }
        // as after three failed retries: the next retry is the fourth (5 s), the one after it the fifth
        Activator::class.java.getDeclaredField("retryCount").apply { isAccessible = true }.setInt(null, 3)
        RuntimeEnvironment.getApplication() // boots ws.init, no server listening
        val waited = waitSeen("$attempt#2") - waitSeen("$fail#1")
        assertTrue("retried after $waited ms", waited in 4900..6000)
        waitSeen("$fail#2")
        Thread.sleep(6000)
        assertEquals(2, count(attempt))
        val activator = Thread.getAllStackTraces().keys.single { it.name == "activator" }
        assertTrue(activator.stackTrace.any { it.methodName == "sleep" })
    }
}
