/*
 * Logs in with the gateway's password. The screen must finish with RESULT_OK after four requests
 * in a fixed order. The stored configuration must hold the gateway's SIP password and hwId, and a
 * prime of at least 2048 bits must be kept in the preferences.
 */
package de.cytevex.tkm

import android.app.Activity
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.webservice.InHomeDataManager
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
/** Job 4: log in. */
class LoginTest : GatewayTest() {
    @Test
    fun loginSavesTheDecryptedConfigurationAndClosesWithOk() {
        val login = loginScreen(gateway.password)
        Host.waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // take(4) checks only the order of the first four calls; later calls may follow.
        assertEquals(listOf("accountInUse", "reqNonce2", "reqSecret", "reqConfig"), gateway.calls.take(4))
        val config = InHomeDataManager.instance.getConfiguration()
        assertEquals(gateway.sipPassword, config.password)
        assertEquals(gateway.hwId, config.hwId)
        // the Diffie-Hellman group sent in reqSecret, kept for the next login
        val prime = login.getSharedPreferences("de.jalnotia.sipuseragent.userdata", 0).getString("DHPrime", null)
        // The prime is stored as hex, so it is parsed with radix 16.
        assertTrue(BigInteger(prime, 16).bitLength() >= 2048)
    }
}
