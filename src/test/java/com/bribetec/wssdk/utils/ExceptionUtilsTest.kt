/*
 * Builds an exception with a chosen stack of class names, reports it through
 * ExceptionUtils.logException, and parses the JSON from the one "ws_app_exception: " log line. It
 * checks which SDK frames are named as first, last and last-in-ws, plus the description and
 * message fields.
 */
package com.bribetec.wssdk.utils

import com.bribetec.wssdk.ws
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Which frames of a stack a ws_app_exception report names. */
@RunWith(RobolectricTestRunner::class)
class ExceptionUtilsTest {
    private fun report(vararg classes: String): JSONObject {
        val e = IllegalStateException("boom")
        e.stackTrace = classes.map { StackTraceElement(it, "m", null, 1) }.toTypedArray()
        // Clearing first lets single() find exactly one report line, even on the second call
        // within the same test.
        ShadowLog.clear()
        ExceptionUtils.logException("desc", e)
        val line = ShadowLog.getLogsForTag(ws.TAG).single { it.msg.startsWith("ws_app_exception: ") }.msg
        return JSONObject(line.removePrefix("ws_app_exception: "))
    }

    @Test
    fun firstSdkFrameFromTheThrowSiteLastOnesOutermost() {
        // From the throw site: java.util.Foo is skipped, AdsManager is the first SDK frame, ws is
        // the last com.bribetec.wssdk.ws frame, and AppManager is the outermost SDK frame. The
        // game's frame counts for none of them.
        val json = report("java.util.Foo", "com.bribetec.wssdk.ads.AdsManager", "com.bribetec.wssdk.ws",
            "com.bribetec.wssdk.base.AppManager", "com.obsalia.Game")
        assertEquals("com.bribetec.wssdk.ads.AdsManager.m", json.getString("exp_stack_sdk_first"))
        assertEquals("com.bribetec.wssdk.ws.m", json.getString("exp_stack_sdk_ws_last"))
        assertEquals("com.bribetec.wssdk.base.AppManager.m", json.getString("exp_stack_sdk_last"))
        assertEquals("desc", json.getString("exp_desc"))
        assertEquals("boom", json.getString("exp_message"))
        // With no com.bribetec.wssdk frame at all, the test expects all three fields as empty
        // strings, not missing.
        val none = report("java.util.Foo", "com.obsalia.Game")
        assertEquals(listOf("", "", ""), listOf("first", "ws_last", "last").map { none.getString("exp_stack_sdk_$it") })
    }
}
