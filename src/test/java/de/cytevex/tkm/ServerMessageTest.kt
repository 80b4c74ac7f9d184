/*
 * Runs a message server around each test, loaded from the keystore named by the
 * tkm.notify.keystore property; it starts before the test and stops after it. A message with id 7
 * is published. After login, the app fetches the English list and shows a dialog whose button
 * opens the message's link. After the screen is stopped and started again, the list is fetched a
 * second time, but the same id brings no new dialog.
 */
package de.cytevex.tkm

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import gateway.MessageServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 22: a message from the server, shown once. */
@RunWith(RobolectricTestRunner::class)
class ServerMessageTest : GatewayTest() {
    private val messages = MessageServer(File(System.getProperty("tkm.notify.keystore")))

    @Before fun startMessages() { messages.start() }
    @After fun stopMessages() = messages.stop()

    @Test
    fun aNewMessageIsShownOnceAndItsButtonOpensItsUrl() {
        messages.message("en", 7, "Update", "A new gateway firmware is out.", "More" to "https://example.org/firmware")
        val controller = Host.loggedIn(gateway)
        val control = controller.get()
        Host.waitUntil(20) { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("A new gateway firmware is out.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run(100)
        val opened = generateSequence { shadowOf(control).nextStartedActivity }.toList()
        assertTrue(opened.any { it.action == Intent.ACTION_VIEW && it.data.toString() == "https://example.org/firmware" })
        // The first request is for the English list, matching the "en" passed to message().
        assertEquals("/sg-android/live/en.json", messages.requests.first())

        // the same id again: no dialog
        controller.pause().stop().start().resume()
        // A second request shows the app checked the messages again after the restart.
        Host.waitUntil(20) { messages.requests.size == 2 }
        Host.run(500)
        // The latest dialog is still the same object, so no dialog was built for the repeated id.
        assertTrue(ShadowAlertDialog.getLatestDialog() === dialog)
    }
}
