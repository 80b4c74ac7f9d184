/*
 * Logs out through the drawer and its confirmation dialog. It then checks that the gateway got the
 * logout with the push token set to "-", that the stored password and the default SIP account are
 * gone, that the login screen is started, and that the stored configuration is no longer valid.
 */
package de.cytevex.tkm

import android.content.DialogInterface
import de.cytevex.tkm.login.LoginActivityNew
import de.cytevex.tkm.webservice.InHomeDataManager
import de.jalnotia.sipuseragent.TFSIPUserAgent
import gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 19: log out. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest : GatewayTest() {
    @Test
    fun confirmedLogoutTellsTheGatewayClearsTheLoginAndOpensTheLoginScreen() {
        val control = Host.loggedIn(gateway).get()
        assertNotNull(TFSIPUserAgent.instance.getDefaultAccount())
        Host.drawer(control, R.id.logout)
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { "logout" in gateway.calls }
        assertEquals("-", gateway.pushToken)
        assertNull(InHomeDataManager.instance.password)
        assertNull(TFSIPUserAgent.instance.getDefaultAccount())
        // The login screen is looked for only after 5500 ms of run time.
        Host.run(5500)
        // Drains every activity started for a result into a list, so the login screen is found
        // among any others.
        val started = generateSequence { shadowOf(control).nextStartedActivityForResult }.map { it.intent.component?.className }.toList()
        assertTrue(LoginActivityNew::class.java.name in started)
        assertTrue(!InHomeDataManager.instance.getConfiguration().isValid)
    }
}
