/*
 * Feeds push messages to newly created service instances in three situations. With no login, a
 * doorbell push starts the control screen. After login with the SIP account unregistered, a push
 * pings the gateway first and registers the account again without error. Finally, a new token is
 * passed on to the gateway.
 */
package de.cytevex.tkm

import com.google.firebase.messaging.RemoteMessage
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.network.push.SGFirebaseMessagingService
import de.jalnotia.sipuseragent.TFSIPUserAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: push messages and tokens, delivered as Android delivers them. */
@RunWith(RobolectricTestRunner::class)
class PushTest : GatewayTest() {
    /**
     * Each push builds and creates a fresh service and hands it a doorbell event.
     */
    private fun push() = Robolectric.buildService(SGFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("gateway@fcm").addData("event", "doorbell").build())

    @Test
    fun aPushStartsTheAppOrRegistersTheSipAccountAgainAndANewTokenIsSent() {
        push()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ControlActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        Host.loggedIn(gateway)
        val account = TFSIPUserAgent.instance.getDefaultAccount()!!
        // The account is unregistered first, so the push has work to do; the test then waits for
        // it to come back registered.
        account.setRegistration(false)
        Host.waitUntil { !account.isRegistered }
        gateway.calls.clear()
        val registrations = mutableListOf<Any?>()
        // Added after the unregistration, so only outcomes caused by the push are collected.
        TFSIPUserAgent.instance.addObserver { _, outcome -> registrations.add(outcome) }
        push()
        Host.waitUntil { account.isRegistered }
        assertNull(registrations.last()) // registered, no error
        // gateway.calls was cleared before the push, so first() is the push's first request.
        assertEquals("rpcPing", gateway.calls.first())

        Robolectric.buildService(SGFirebaseMessagingService::class.java).create().get().onNewToken("token-42")
        Host.waitUntil { gateway.pushToken == "token-42" }
    }
}
