/*
 * Checks ConfigManager's order between local ws_config.json values and remote config served by the
 * backend on port 18089, which reads its remote values from the file named in the
 * wsstub.remote_config property. One test calls the private putString by reflection with hand-made
 * local JSON. The other gives init an APK whose asset has groups without their keys.
 */
package com.bribetec.wssdk.base

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.waitUntil
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ws_config.json values win over remote config; a JSON null there counts as absent (the shipped file has none). */
@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() {
            // The property is set before the server starts, pointing at a temp file of remote
            // values.
            System.setProperty("wsstub.remote_config", File.createTempFile("rcfg", ".json").apply {
                writeText("""{"cm_null":"remote","cm_num":"9"}""")
            }.path)
            server = BackendServer.start(18089)
        }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Test
    fun localValueWinsAndJsonNullFallsThroughToRemote() {
        // Waits until the remote value is visible, so the null below has a value to fall through
        // to.
        waitUntil("no fetch") { FirebaseManager.getValue("cm_null")?.asString() == "remote" }
        val put = ConfigManager.javaClass.getDeclaredMethod("putString", String::class.java, JSONObject::class.java)
            .apply { isAccessible = true }
        // cm_null must count as absent, while the number in cm_num comes back as the string 5.
        val local = JSONObject("""{"cm_null":null,"cm_num":5}""")
        put.invoke(ConfigManager, "cm_null", local)
        put.invoke(ConfigManager, "cm_num", local)
        assertEquals("remote", ConfigManager.getString("cm_null"))
        assertEquals("5", ConfigManager.getString("cm_num"))
    }

    @Test
    fun groupsMayLeaveTheirKeysOut() {
        // A zip with an assets/ entry can be added as an asset path, giving init its own
        // ws_config.json.
        val apk = File.createTempFile("cfg", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/ws_config.json"))
            it.write("""{"adjust":{},"thinkingdata":{},"base":{"tu_default_r":"cfg_r"}}""".toByteArray())
        }
        // AssetManager's no-arg constructor and addAssetPath are hidden APIs, so both are reached
        // by reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        ConfigManager.init(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        })
        // adjust and thinkingdata are empty groups, and init must still reach base's value.
        assertEquals("cfg_r", ConfigManager.getString(ConfigManager.ADS_DEFUALT_R))
    }
}
