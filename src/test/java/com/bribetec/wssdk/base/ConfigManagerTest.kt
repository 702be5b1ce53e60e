package com.bribetec.wssdk.base

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.waitUntil
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ws_config.json values win over remote config; a JSON null there counts as absent (the shipped file has none). */
@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            System.setProperty("wsstub.remote_config", File.createTempFile("rcfg", ".json").apply {
                writeText("""{"cm_null":"remote","cm_num":"9"}""")
            }.path)
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Test
    fun localValueWinsAndJsonNullFallsThroughToRemote() {
        waitUntil("no fetch") { FirebaseManager.getValue("cm_null")?.asString() == "remote" }
        val put = ConfigManager.javaClass.getDeclaredMethod("putString", String::class.java, JSONObject::class.java)
            .apply { isAccessible = true }
        val local = JSONObject("""{"cm_null":null,"cm_num":5}""")
        put.invoke(ConfigManager, "cm_null", local)
        put.invoke(ConfigManager, "cm_num", local)
        assertEquals("remote", ConfigManager.getString("cm_null"))
        assertEquals("5", ConfigManager.getString("cm_num"))
    }
}
