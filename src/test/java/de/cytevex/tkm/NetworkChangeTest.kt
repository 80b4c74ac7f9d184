/*
 * Walks the connection through four cases. With no network, the error item shows and the server
 * URL is cleared. With the network back, the gateway is pinged and the URL becomes 127.0.0.1. A
 * gateway answering for another hwId clears the URL. A stopped gateway brings the network error
 * back.
 */
package de.cytevex.tkm

import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.connection.ConnectionValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 20: network change; and no answer at all. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeTest : GatewayTest() {
    @Test
    fun noAnswerShowsTheNetworkErrorAndANetworkChangeConnectsAgain() {
        val control = Host.loggedIn(gateway).get()
        Host.network(false)
        assertTrue(control.showNetworkErrorMenuItem)
        assertNull(GlobalRepo.serverUrl.value)

        gateway.calls.clear()
        Host.network(true)
        // Also waits for ConnectionValidator.isActive to turn false, so the ping check below sees
        // a finished validation.
        Host.waitUntil { GlobalRepo.serverUrl.value == "127.0.0.1" && !ConnectionValidator.isActive }
        assertTrue("rpcPing" in gateway.calls)
        assertTrue(!control.showNetworkErrorMenuItem)

        // the gateway there answers with another hwId: no server
        InHomeDataManager.instance.getConfiguration().hwId = "another gateway"
        ConnectionValidator().validateConnection()
        Host.waitUntil { GlobalRepo.serverUrl.value == null }
        // The right hwId is restored, so the last case can fail only because the gateway is
        // stopped.
        InHomeDataManager.instance.getConfiguration().hwId = gateway.hwId

        gateway.stop()
        ConnectionValidator().validateConnection()
        Host.waitUntil { control.showNetworkErrorMenuItem }
        assertNull(GlobalRepo.serverUrl.value)
    }
}
