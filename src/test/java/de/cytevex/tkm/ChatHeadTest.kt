/*
 * Follows an accepted door call while the control screen leaves and returns. Without overlay
 * permission, pausing posts one notification on an existing channel, and resuming removes it. Once
 * the permission result comes back, pausing starts ChatHeadService; its floating image opens the
 * control screen, and resuming stops the service. An outgoing call that is answered and then hung
 * up by the door while the screen is paused must also leave the service stopped on resume.
 */
package de.cytevex.tkm

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.view.WindowManager
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.services.ChatHeadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Job 13: leaving the app during a connected call. */
@RunWith(RobolectricTestRunner::class)
class ChatHeadTest : GatewayTest() {
    @Test
    fun theCallInfoNotificationOrWithOverlayTheChatHeadWhichReturnsToTheCall() {
        val controller = Host.loggedIn(gateway)
        val control = controller.get()
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(control.getSystemService(NotificationManager::class.java))
        val id = Host.ring(controller, "Front door", "11", "doorcall")
        // Accept only becomes visible once the ringing call has reached the call screen.
        Host.waitUntil { control.findViewById<View>(R.id.acceptCall)?.visibility == View.VISIBLE }
        control.findViewById<View>(R.id.acceptCall).performClick()
        Host.run(300)

        // no overlay permission: the call info notification while away
        controller.pause()
        assertEquals(1, notifications.allNotifications.size)
        assertNotNull(control.getSystemService(NotificationManager::class.java).getNotificationChannel(notifications.allNotifications[0].channelId))
        controller.resume()
        assertTrue(notifications.allNotifications.isEmpty())

        // overlay granted: the chat head, whose tap returns to the call
        ShadowSettings.setCanDrawOverlays(true)
        val request = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${control.packageName}"))
        // Hands the control screen the result of the overlay settings request, with the permission
        // now granted.
        shadowOf(control).receiveResult(request, Activity.RESULT_OK, null)
        controller.pause()
        assertEquals(ChatHeadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(ChatHeadService::class.java).create().get()
        // The service adds its head to the window manager as an ImageView, and exactly one must be
        // there.
        val head = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single { it is ImageView }
        head.performClick()
        assertEquals(ControlActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
        controller.resume()
        assertEquals(ChatHeadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        FarEnd.hangup(id)
        Host.waitUntil { control.supportFragmentManager.fragments.none { it is CallControlFragment } }

        // an outgoing call that the door ends while the app is away takes its head along
        val callId = Host.callDoor(control, 0)
        FarEnd.answer(callId)
        Host.run(300)
        controller.pause()
        assertEquals(ChatHeadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Empties the queue of stopped services, so the final assertion only sees what happens
        // after this hang-up.
        generateSequence { shadowOf(app).nextStoppedService }.count() // the incoming call's end stopped it already
        FarEnd.hangup(callId)
        Host.run(300)
        controller.resume()
        // The null-safe calls make a missing stop fail the comparison instead of throwing.
        assertEquals(ChatHeadService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
