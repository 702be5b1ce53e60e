package com.bribetec.wssdk

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Test helper: polls [cond], running the main looper's due tasks between tries; fails with [what] after [millis]. */
fun waitUntil(what: String, millis: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!cond()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}
