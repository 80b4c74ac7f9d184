/*
 * Drives one door call from end to end against the far end: the logged-in control screen rings,
 * its accept button answers, and its hang-up button ends the call. A second ring is then cut short
 * by destroying the screen. The ringer mode and the vibrate-when-ringing setting are set first,
 * because the vibration assertions depend on them. Each step reads the caller's view of the call
 * through FarEnd.info(id), so SIP status codes and invite state are checked from that side, while
 * views and the vibrator are checked on the phone.
 */
package de.cytevex.tkm

import android.content.Intent
import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.fragments.CallControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 11: the gateway rings the app for a door bell. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : GatewayTest() {
    @Test
    fun aDoorCallRingsIsAcceptedOnTheSpeakerAndHungUpWithBusyHere() {
        val controller = Host.loggedIn(gateway)
        val control = controller.get()
        val audio = control.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Set before the ring, because the isVibrating assertions expect vibration under a normal
        // ringer with vibrate-when-ringing switched on.
        Settings.System.putInt(control.contentResolver, "vibrate_when_ringing", 1)

        val id = Host.ring(controller, "Front door", "11", "doorcall")
        // 180 Ringing at the far end: the app has the invite but has not answered it yet.
        assertEquals(pjsip_status_code.PJSIP_SC_RINGING, FarEnd.info(id).lastStatusCode)
        Host.waitUntil { control.supportFragmentManager.fragments.any { it is CallControlFragment && it.isResumed } }
        // A short run after the fragment resumes gives the ringing views and the vibration time to
        // start before they are asserted.
        Host.run(300)
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.acceptCall).visibility)
        assertTrue(shadowOf(control.getSystemService(Vibrator::class.java)).isVibrating)

        control.findViewById<View>(R.id.acceptCall).performClick()
        Host.run(300)
        assertEquals(pjsip_status_code.PJSIP_SC_OK, FarEnd.info(id).lastStatusCode)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, FarEnd.info(id).state)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.callMute).visibility)
        assertTrue(!shadowOf(control.getSystemService(Vibrator::class.java)).isVibrating)

        // The far end's record is kept before hanging up, because FarEnd.info(id) returns null
        // once the call is gone, as asserted below. The kept record still holds the final status.
        val call = FarEnd.info(id)
        control.findViewById<View>(R.id.callHangUp).performClick()
        Host.run(300)
        assertEquals(null, FarEnd.info(id))
        Host.waitUntil { control.supportFragmentManager.fragments.none { it is CallControlFragment } }
        // 486 Busy Here is what the far end sees when the phone ends a call it had accepted.
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, call.lastStatusCode)

        // the screen closed while it rings: the ringing ends with it
        Host.ring(controller, "Front door", "11", "doorcall")
        Host.waitUntil { control.supportFragmentManager.fragments.any { it is CallControlFragment && it.isResumed } }
        Host.run(300)
        assertTrue(shadowOf(control.getSystemService(Vibrator::class.java)).isVibrating)
        controller.pause().stop().destroy()
        Host.run(300)
        assertTrue(!shadowOf(control.getSystemService(Vibrator::class.java)).isVibrating)
    }
}
