/*
 * Runs a local HTTP server on port 18089 that answers the SDK's activation and upgrade calls, and
 * checks that 200 replies the client can't use are requested again. Activation replies start with
 * an empty body, then err_code 2000 with a token. Every upgrade reply is err_code 2000 with no
 * data, and any other path gets 404. The boot's activation has to end with token t1 before the
 * upgrade part starts.
 */
package com.bribetec.wssdk.base

import com.bribetec.wssdk.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** A 200 reply that can't be used (no JSON body, or err_code 2000 without data) is retried like a failure. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ActivatorRepliesTest {
    @Test
    fun unusableRepliesAreRetried() {
        val hits = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18089), 0)
        server.createContext("/app/") { exchange ->
            val path = exchange.requestURI.path
            hits += path
            val body = when {
                path == "/app/upgrade" -> """{"err_code":2000}"""
                path != "/app/activate" -> null
                // The count includes the current hit, so only the first activation gets the empty
                // body.
                hits.count { it == path } == 1 -> ""
                else -> """{"err_code":2000,"data":{"user_id":"u1","token":"t1"}}"""
            }
            val bytes = body.orEmpty().toByteArray()
            // A length of -1 tells HttpServer there is no body, so an empty string still answers
            // 200, just with nothing to parse.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication() // boots ws.init: the first activation gets an empty body
            waitUntil("activation retried", 8000) { Settings.getString(Settings.ID.ACTIVATION_TOKEN.name) == "t1" }
            // A stored version code below the installed one sends activate down the upgrade path,
            // which the wait below counts.
            Settings.putInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.name, 1)
            Activator.activate(app)
            // Two upgrade hits mean the first, dataless reply led to exactly one more request.
            waitUntil("upgrade retried", 8000) { hits.count { it == "/app/upgrade" } == 2 }
        } finally {
            server.stop(0)
        }
    }
}
