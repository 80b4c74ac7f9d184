package de.cytevex.tkm

import android.app.NotificationManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.repository.GlobalRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 11's other cases: a storey call, a GSM call going on, the app in the background. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallCasesTest : GatewayTest() {
    @Test
    fun storeyCallGsmCallAndBackground() {
        val controller = Host.loggedIn(gateway)
        val control = controller.get()
        fun callScreen() = control.supportFragmentManager.fragments.any { it is CallControlFragment }

        // a storey call shows the storey snackbar, no call screen
        var id = Host.ring(controller, "Storey", "31", "storeycall")
        Host.run(300)
        assertEquals(control.getString(R.string.notification_text_storeycall),
            control.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString())
        assertTrue(!callScreen())
        assertNotNull(GlobalRepo.serverUrl.value) // no video for it, the connection stays
        FarEnd.hangup(id)
        Host.run(300)

        // a GSM call going on: accepting shows the dialog, the door call stays ringing
        shadowOf(control.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        id = Host.ring(controller, "Front door", "11", "doorcall")
        Host.waitUntil { control.findViewById<View>(R.id.acceptCall)?.visibility == View.VISIBLE }
        control.findViewById<View>(R.id.acceptCall).performClick()
        Host.run(300)
        assertEquals(control.getString(R.string.no_call_during_gsm_call),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, FarEnd.info(id).state)
        control.findViewById<View>(R.id.callHangUp).performClick()
        Host.run(300)
        assertTrue(!callScreen())
        shadowOf(control.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)

        // in the background: the incoming-call notification, gone when the door hangs up
        controller.pause().stop()
        val notifications = shadowOf(control.getSystemService(NotificationManager::class.java))
        id = FarEnd.invite(Host.invite("Front door", "11", "doorcall"))
        Host.run(300)
        assertNotNull(notifications.allNotifications.single().contentIntent)
        FarEnd.hangup(id)
        Host.run(300)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
