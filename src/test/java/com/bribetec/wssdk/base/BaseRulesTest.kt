/*
 * Checks, in the booted app against the backend on port 18089, the rules start-up rests on. These
 * are when an upgrade is due, that a tokenless request turns into an activation, when account ids
 * are bound, and how preference listeners are told. Settings is shared across tests, so each one
 * writes the values it then reads.
 */
package com.bribetec.wssdk.base

import com.bribetec.stubserver.BackendServer
import com.bribetec.wssdk.base.Settings.ID
import com.bribetec.wssdk.waitUntil
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The rules start-up rests on, in the booted app (installed version code 153, backend stand-in up). */
@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    companion object {
        lateinit var server: BackendServer
        @BeforeClass @JvmStatic fun up() { server = BackendServer.start(18089) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The boot activates in the background, so every test first waits until a token is stored.
     */
    @Before
    fun activated() = waitUntil("activated") { Settings.getString(ID.ACTIVATION_TOKEN.name).isNotEmpty() }

    @Test
    fun needUpgradeOnlyWhenInstalledVersionIsHigher() {
        // Keys are the stored last version code and values say whether an upgrade is due against
        // installed 153; only a lower stored code counts.
        val cases = mapOf(152 to true, 153 to false, 154 to false)
        cases.forEach { (stored, expected) ->
            Settings.putInt(ID.ACTIVATION_LAST_VERSION_CODE.name, stored)
            assertEquals("stored $stored", expected, Activator.needUpgrade(app))
        }
    }

    @Test
    fun withoutTokenOnlyActivateIsSent() {
        val answered = CopyOnWriteArrayList<String>()
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) { answered += "failure" }
            override fun onResponse(call: Call, response: Response) { answered += call.request().url.encodedPath }
        }
        // With an empty token, send starts an activation instead of the bind, seen as one
        // activation log and no bind answer.
        HttpClient.setToken("")
        ShadowLog.clear()
        HttpClient.send("/app/account/bind", JSONObject(), callback)
        assertEquals(1, ShadowLog.getLogsForTag("ws").count { it.msg.startsWith("Activator.activate() appVersion") })
        // Cleared again so the activate request below also goes out without a token, whatever the
        // activation started above has stored by now.
        HttpClient.setToken("")
        HttpClient.send("/app/activate", JSONObject().put("identifier", "rules"), callback)
        waitUntil("answered") { answered.isNotEmpty() }
        // The pause gives a late bind answer time to arrive, so the assert shows it never went
        // out.
        Thread.sleep(200)
        assertEquals(listOf("/app/activate"), answered)
    }

    @Test
    fun bindOnlyForNonBlankIdsThatDifferFromTheirOwnBoundValue() {
        val ids = listOf(ID.GOOGLE_AD_ID, ID.FIREBASE_APP_INSTANCE_ID, ID.ADJUST_ID, ID.THINKING_DATA_ID)
        // shouldSendBind is private, so it is reached by reflection, with the AccountManager
        // object as receiver.
        val decide = AccountManager::class.java.getDeclaredMethod("shouldSendBind").apply { isAccessible = true }
        val should = { decide.invoke(AccountManager) as Boolean }
        // Each id starts equal to its own ACCOUNT_BIND_ value, so nothing is due.
        Settings.edit().apply { ids.forEach { putString(it.name, "v-$it"); putString("ACCOUNT_BIND_$it", "v-$it") } }.commit()
        assertFalse(should())
        Settings.putString(ID.ADJUST_ID.name, "")
        assertFalse(should()) // a blank id is never bound
        // Equal to GOOGLE_AD_ID's bound value but not to ADJUST_ID's own, so a bind is due: each
        // id is compared only with its own bound value.
        Settings.putString(ID.ADJUST_ID.name, "v-${ID.GOOGLE_AD_ID}") // another key's bound value
        assertTrue(should())
    }

    @Test
    fun listenersAreToldTheChangedIdOfTheirKeys() {
        val heard = mutableListOf<ID>()
        Settings.addSPChangeListener(object : Settings.SPChangedListener {
            override fun onSPChanged(key: ID) { heard += key }
        }, listOf(ID.USER_LOGIN_ID, ID.ADS_CONFIG_TAG))
        // SharedPreferences holds change listeners weakly, so a forced collection makes the
        // asserts below fail if nothing else keeps the listener reachable.
        System.gc() // the preference listener must stay registered
        // nanoTime makes each value new, so every put is a real change that fires the listener.
        Settings.putString(ID.USER_LOGIN_ID.name, "rules-" + System.nanoTime())
        // LAUNCH_SEQ is not among the listened keys, so it must not show up in heard.
        Settings.putInt(ID.LAUNCH_SEQ.name, Settings.getInt(ID.LAUNCH_SEQ.name) + 1)
        Settings.putString(ID.ADS_CONFIG_TAG.name, "rules-" + System.nanoTime())
        assertEquals(listOf(ID.USER_LOGIN_ID, ID.ADS_CONFIG_TAG), heard)
    }
}
