/*
 * Calls the second door, which never answers, and checks that the app ends the call by itself.
 */
package de.cytevex.tkm

import de.cytevex.tkm.control.fragments.CallControlFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.robolectric.RobolectricTestRunner

/** Job 11's timeout: a call the door does not take within 7.5 s is declined. */
@RunWith(RobolectricTestRunner::class)
class CallTimeoutTest : GatewayTest() {
    @Test
    fun aCallStillCallingAfterSevenAndAHalfSecondsIsDeclined() {
        val control = Host.loggedIn(gateway).get()
        val id = Host.callDoor(control, 1)
        val call = FarEnd.info(id)
        // After 5 s the call is still ringing out, so the cut-off must lie later.
        Host.run(5000)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CALLING, call.state)
        Host.waitUntil { FarEnd.info(id) == null }
        // The call object kept from before is read after it vanished from FarEnd, to see that it
        // ended with busy-here.
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, call.lastStatusCode)
        Host.waitUntil { control.supportFragmentManager.fragments.none { it is CallControlFragment } }
    }
}
