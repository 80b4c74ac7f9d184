package de.cytevex.tkm

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.login.BoxFinderActivity
import de.cytevex.tkm.login.LoginActivityNew
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.InHomeNetManager
import gateway.Gateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var gateway: Gateway

    @Before fun setUp() { gateway = Host.gateway() }
    @After fun tearDown() = gateway.stop()

    /** The login screen with the address the finder returned, name and password typed. */
    private fun loginScreen(password: String): LoginActivityNew {
        val login = Robolectric.buildActivity(LoginActivityNew::class.java).setup().get()
        val finder = generateSequence { shadowOf(login).nextStartedActivityForResult }
            .first { it.intent.component?.className == BoxFinderActivity::class.java.name }
        InHomeNetManager.useRpcPort = gateway.port
        shadowOf(login).receiveResult(finder.intent, Activity.RESULT_OK, Intent().putExtra("ipAddress", "127.0.0.1:${gateway.port}"))
        login.findViewById<TextInputEditText>(R.id.nameInputText).setText(gateway.user)
        login.findViewById<TextInputEditText>(R.id.passwordInputText).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        return login
    }

    @Test
    fun loginSavesTheDecryptedConfigurationAndClosesWithOk() {
        val login = loginScreen(gateway.password)
        Host.waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(listOf("accountInUse", "reqNonce2", "reqSecret", "reqConfig"), gateway.calls.take(4))
        val config = InHomeDataManager.instance.getConfiguration()
        assertEquals(gateway.sipPassword, config.password)
        assertEquals(gateway.hwId, config.hwId)
    }

    @Test
    fun wrongPasswordShowsTheErrorAndClearsThePassword() {
        val login = loginScreen("wrong")
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("", login.findViewById<TextInputEditText>(R.id.passwordInputText).text.toString())
        assertTrue(!login.isFinishing)
    }

    @Test
    fun accountInUseShowsTheHint() {
        gateway.machineInUse = "another phone"
        loginScreen(gateway.password)
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(listOf("accountInUse"), gateway.calls)
    }

    @Test
    fun emptyFieldsAskForUserAndPassword() {
        val login = loginScreen("")
        Host.run(300)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        assertTrue(gateway.calls.isEmpty())
        assertTrue(!login.isFinishing)
    }
}
