/*
 * Hands the application to both e_2 classes, the vungle one and the smaato one, then sends an HDMI
 * audio unplug broadcast (plug state 0). It checks what each a() reports: NOT_DETECTED under the
 * television qualifier and UNKNOWN without it.
 */
package com.iab.omid.library.vungle.utils

import android.content.Intent
import android.os.Looper
import com.iab.omid.library.vungle.adsession.OutputDeviceStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.iab.omid.library.smaato.adsession.OutputDeviceStatus as SmaatoStatus
import com.iab.omid.library.smaato.utils.e_2 as smaato

/** The HDMI output state that e_2 (vungle and smaato) keeps. */
@RunWith(RobolectricTestRunner::class)
class HdmiStatusTest {
    private fun unplug() {
        val app = RuntimeEnvironment.getApplication()
        // a(app) is called on both classes before the broadcast is sent, so the unplug arrives
        // after that call.
        e_2.a(app)
        smaato.a(app)
        app.sendBroadcast(Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("android.media.extra.AUDIO_PLUG_STATE", 0))
        // Idling the main looper delivers the broadcast before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "television")
    fun notDetectedAfterUnplugOnTelevision() {
        unplug()
        assertEquals(OutputDeviceStatus.NOT_DETECTED, e_2.a())
        assertEquals(SmaatoStatus.NOT_DETECTED, smaato.a())
    }

    @Test
    fun unknownElsewhere() {
        unplug()
        assertEquals(OutputDeviceStatus.UNKNOWN, e_2.a())
        assertEquals(SmaatoStatus.UNKNOWN, smaato.a())
    }
}
