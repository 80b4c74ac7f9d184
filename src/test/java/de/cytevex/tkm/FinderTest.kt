/*
 * Exercises the gateway finder screen in four cases: answers to its broadcast, a phone with no
 * network, and a hand-typed address that either answers or does not. Host.network sets the
 * reported Wi-Fi state before the screen is built. Each typed address goes through the
 * manual-entry dialog, and a chosen gateway is handed back as the ipAddress extra of the result.
 */
package de.cytevex.tkm

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.login.BoxFinderActivity
import de.cytevex.tkm.login.GatewayFinder
import de.cytevex.tkm.model.NetworkDevice
import gateway.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2 and 3: find the gateway, or enter its address by hand. */
@RunWith(RobolectricTestRunner::class)
class FinderTest : GatewayTest() {
    /**
     * Returns the message of the newest dialog, or null when none is showing.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun answeringGatewayIsListedOnceAndATapReturnsItsHost() {
        Host.network(true)
        val finder = Robolectric.buildActivity(BoxFinderActivity::class.java).setup().get()
        // what the finder thread hands on for each answer to its broadcast: one gateway twice, a second one
        val second = gateway.finderReply().replace("|127.0.0.1|", "|127.0.0.2|")
        // Calls onReceived from a separate thread and joins it, so the updates it posts are
        // waiting when the looper runs.
        Thread { listOf(gateway.finderReply(), gateway.finderReply(), second).forEach { finder.onReceived(GatewayFinder.SUCCESS, NetworkDevice(it)) } }
            .apply { start(); join() }
        Host.run(200)
        val list = finder.findViewById<RecyclerView>(R.id.deviceList)
        // Three answers give two rows, because the repeated reply is listed once.
        assertEquals(2, list.adapter!!.itemCount)
        Host.rows(list)[0].findViewById<TextView>(R.id.ipAddress).performClick()
        assertTrue(finder.isFinishing)
        assertEquals("127.0.0.1", shadowOf(finder).resultIntent.getStringExtra("ipAddress"))
    }

    @Test
    fun noNetworkShowsTheFailureDialog() {
        Host.network(false)
        Robolectric.buildActivity(BoxFinderActivity::class.java).setup()
        Host.run(200)
        assertEquals("No network to search for the gateway.", dialogText())
    }

    private fun enterAddress(finder: BoxFinderActivity, address: String) {
        finder.findViewById<TextView>(R.id.manualEntry).performClick()
        Host.run(200)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.findViewById<TextInputEditText>(R.id.addressText)!!.setText(address)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun reachableAddressWithItsPortIsReturned() {
        Host.network(true)
        val finder = Robolectric.buildActivity(BoxFinderActivity::class.java).setup().get()
        enterAddress(finder, "127.0.0.1:${gateway.port}")
        Host.waitUntil { finder.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(finder).resultCode)
        assertEquals("127.0.0.1:${gateway.port}", shadowOf(finder).resultIntent.getStringExtra("ipAddress"))
        // Checking a typed address costs the gateway a single ping.
        assertEquals(listOf("rpcPing"), gateway.calls)
    }

    @Test
    fun unreachableAddressShowsNotReachableAndEmptyInputNothing() {
        Host.network(true)
        val finder = Robolectric.buildActivity(BoxFinderActivity::class.java).setup().get()
        // An empty address is submitted first, and the finder must stay open.
        enterAddress(finder, "")
        Host.run(300)
        assertFalse(finder.isFinishing)
        // Stopping the gateway makes the same port unreachable for the second entry.
        gateway.stop()
        enterAddress(finder, "127.0.0.1:${gateway.port}")
        // Waits up to the default 15 s for the not-reachable message.
        Host.waitUntil { dialogText() == "The gateway at this address does not answer." }
        assertFalse(finder.isFinishing)
    }
}
