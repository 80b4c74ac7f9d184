/*
 * Covers three refusals of the login screen: a wrong password, an account in use on another
 * machine, and an empty password. Each case opens the login screen with loginScreen(password),
 * waits for a dialog, and then checks what the screen and the gateway's call list show.
 */
package de.cytevex.tkm

import android.app.Activity
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.webservice.InHomeDataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 4's refusals: empty fields, a wrong password, an account in use elsewhere. */
@RunWith(RobolectricTestRunner::class)
class LoginErrorsTest : GatewayTest() {
    @Test
    fun wrongPasswordShowsTheErrorAndClearsThePassword() {
        val login = loginScreen("wrong")
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // After a failed login the password field is emptied and the screen stays open for another
        // try.
        assertEquals("", login.findViewById<TextInputEditText>(R.id.passwordInputText).text.toString())
        assertTrue(!login.isFinishing)
    }

    @Test
    fun accountInUseShowsTheHint() {
        gateway.machineInUse = "another phone"
        loginScreen(gateway.password)
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Only accountInUse reached the gateway, so the login stopped before any later request.
        assertEquals(listOf("accountInUse"), gateway.calls)
    }

    @Test
    fun emptyFieldsAskForUserAndPassword() {
        val login = loginScreen("")
        Host.run(300)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        // Empty fields are refused before any request, so the gateway records no call.
        assertTrue(gateway.calls.isEmpty())
        assertTrue(!login.isFinishing)
        assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled) // a second try is possible
    }
}
