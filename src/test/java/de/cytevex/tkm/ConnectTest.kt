/*
 * Logs in through the full flow and checks the outcome of connecting. The loopback address is
 * stored as the server, the ping and both list requests reached the gateway, and no network-error
 * menu item is offered.
 */
package de.cytevex.tkm

import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.webservice.connection.ConnectionValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: connect. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest : GatewayTest() {
    @Test
    fun theLocalAddressAnsweringWithTheHwIdBecomesTheServerAndTheDataLoads() {
        val control = Host.loggedIn(gateway).get()
        assertEquals("127.0.0.1", GlobalRepo.serverUrl.value)
        assertTrue(gateway.calls.containsAll(listOf("rpcPing", "reqDoorList", "reqImageList")))
        assertTrue(!control.showNetworkErrorMenuItem)
    }
}
