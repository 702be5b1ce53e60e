/*
 * Condenses an exception into a JSON event, logs it, and tracks it through ThinkingDataManager as
 * an internal ws_app_exception event.
 */
package com.bribetec.wssdk.utils

import android.util.Log
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import org.json.JSONObject

object ExceptionUtils {
    
    fun logException(description: String, e: Exception) {
        var sdkFirst = ""
        var sdkWsLast = ""
        var sdkLast = ""

        // Frames run from the most recent call outward, so sdkFirst keeps the innermost SDK frame
        // while the other two keep being overwritten until the outermost match.
        for (frame in e.stackTrace) {
            val item = "${frame.className}.${frame.methodName}"
            if (frame.className.startsWith("com.bribetec.wssdk.")) {
                if (sdkFirst.isEmpty()) {
                    sdkFirst = item
                }
            }
            // This prefix has no trailing dot, so it also matches classes whose names merely start
            // with "ws".
            if (frame.className.startsWith("com.bribetec.wssdk.ws")) {
                sdkWsLast = item
            }
            if (frame.className.startsWith("com.bribetec.wssdk.")) {
                sdkLast = item
            }
        }
        val json = JSONObject()
        json.put("exp_desc", description)
        json.put("exp_stack_sdk_first", sdkFirst)
        json.put("exp_stack_sdk_ws_last", sdkWsLast)
        json.put("exp_stack_sdk_last", sdkLast)
        json.put("exp_stack", e.stackTraceToString())
        // A null message leaves exp_message out of the JSON, because put with a null value removes
        // the key.
        json.put("exp_message", e.message)

        Log.i(ws.TAG, "ws_app_exception: $json")
        ThinkingDataManager.trackInternalEvent("ws_app_exception", json)
    }

}
