/*
 * Checks the toolbar's light switch: a tap reaches the gateway once and shows the active icon for
 * three seconds. After that, two failures each leave GlobalRepo.serverUrl null. The local icon()
 * helper runs the host for 100 ms and then reads which drawable resource the menu icon was created
 * from.
 */
package de.cytevex.tkm

import androidx.appcompat.widget.Toolbar
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.webservice.InHomeDataManager
import gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: switch the light. */
@RunWith(RobolectricTestRunner::class)
class LightTest : GatewayTest() {
    @Test
    fun theLightIsSwitchedTheIconIsActiveForThreeSecondsAndAFailureClearsTheServer() {
        val control = Host.loggedIn(gateway).get()
        val toolbar = control.findViewById<Toolbar>(R.id.toolbar)
        fun icon(): Int { Host.run(100); return shadowOf(toolbar.menu.findItem(R.id.switchLight).icon).createdFromResId }
        assertEquals(R.drawable.ic_schalter_white_24dp, icon())
        shadowOf(control).clickMenuItem(R.id.switchLight)
        Host.waitUntil { gateway.lightSwitches == 1 }
        assertEquals(R.drawable.ic_schalter_aktiv_yellow_24dp, icon())
        // 3000 ms after the switch, the icon must be back to the white one.
        Host.run(3000)
        assertEquals(R.drawable.ic_schalter_white_24dp, icon())

        // the gateway restarted, so the session is gone, and the password was changed there: the
        // failed re-login fails the request
        val port = gateway.port
        gateway.stop()
        // A new gateway on the same port holds none of the old sessions, so the app's next request
        // has to log in again.
        gateway = Gateway(port = port).start()
        InHomeDataManager.instance.password = "changed"
        shadowOf(control).clickMenuItem(R.id.switchLight)
        Host.waitUntil { GlobalRepo.serverUrl.value == null }
        assertEquals(0, gateway.lightSwitches)
        // The right password is restored and the network is reported up, which brings the server
        // URL back before the last case.
        InHomeDataManager.instance.password = gateway.password
        Host.network(true)
        Host.waitUntil { GlobalRepo.serverUrl.value != null }

        // With the gateway stopped there is no answer at all, and that too must end with no server
        // URL.
        gateway.stop()
        shadowOf(control).clickMenuItem(R.id.switchLight)
        Host.waitUntil { GlobalRepo.serverUrl.value == null }
        assertNull(GlobalRepo.serverUrl.value)
    }
}
