package de.cytevex.tkm

import com.google.android.material.navigation.NavigationView
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.repository.GlobalRepo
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
        control.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.out_call, 0)
        Host.run(200)
        Host.rows(control.findViewById(R.id.doorList))[1].findViewById<android.view.View>(R.id.name).performClick()
        Host.waitUntil { GlobalRepo.activeUiCall.value != null }
        val id = GlobalRepo.activeUiCall.value!!.id.toInt()
        val call = FarEnd.info(id)
        Host.run(5000)
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CALLING, call.state)
        Host.waitUntil { FarEnd.info(id) == null }
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, call.lastStatusCode)
        Host.waitUntil { control.supportFragmentManager.fragments.none { it is CallControlFragment } }
    }
}
