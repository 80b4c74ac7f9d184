/*
 * Drives an outgoing door call from start to end. The app logs in against the local gateway and
 * calls the first listed door. Once the far end answers, the picture stream starts. A tap on
 * hang-up must then stop the stream, end the SIP call and remove the call screen.
 */
package de.cytevex.tkm

import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import de.cytevex.tkm.control.fragments.CallControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.RobolectricTestRunner

/** Job 10: call the door. */
@RunWith(RobolectricTestRunner::class)
class CallDoorTest : GatewayTest() {
    @Test
    fun aChosenDoorIsCalledItsPicturesShowAndHangingUpClosesTheScreen() {
        val control = Host.loggedIn(gateway).get()
        val callId = Host.callDoor(control, 0)
        // The first door in the list is reached at number 11 on the loopback gateway.
        assertTrue(FarEnd.info(callId).remoteUri.startsWith("sip:11@127.0.0.1:5060"))

        FarEnd.answer(callId) // the door takes the call
        // Waits for a second served frame before checking that a bitmap is shown.
        Host.waitUntil { gateway.framesServed > 1 }
        Host.run(300)
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.callHangUp).visibility)
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.callMute).visibility)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, control.getSystemService(AudioManager::class.java).mode)
        assertTrue(control.findViewById<ImageView>(R.id.picture).drawable is BitmapDrawable)

        control.findViewById<View>(R.id.callHangUp).performClick()
        Host.waitUntil { gateway.stoppedStreams.isNotEmpty() }
        Host.run(300)
        // Exactly one stream, door 11's, was stopped.
        assertEquals(listOf("11"), gateway.stoppedStreams)
        assertNull(FarEnd.info(callId))
        Host.waitUntil { control.supportFragmentManager.fragments.none { it is CallControlFragment } }
    }
}
