/*
 * Opens the system info screen from the drawer of a logged-in app connected to the gateway, checks
 * its five name and detail rows in order, then taps one row's detail text eight times and checks
 * that the navigation menu's logging item becomes visible.
 */
package de.cytevex.tkm

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: system info, and the eight taps that show the hidden menu items. */
@RunWith(RobolectricTestRunner::class)
class SysinfoTest : GatewayTest() {
    @Test
    fun userServerVersionsAreShownAndEightTapsShowTheLogMenu() {
        val control = Host.loggedIn(gateway).get()
        val menu = control.findViewById<NavigationView>(R.id.navigationView).menu
        Host.drawer(control, R.id.systemInfo)
        // The rows are read only once the list's adapter holds five items, so the row lookups
        // below cannot index rows that are not there yet.
        Host.waitUntil { control.findViewById<RecyclerView>(R.id.infoList)?.adapter?.itemCount == 5 }
        fun row(i: Int) = Host.rows(control.findViewById(R.id.infoList))[i]
        val rows = (0 until 5).map { row(it).findViewById<TextView>(R.id.name).text.toString() to row(it).findViewById<TextView>(R.id.details).text.toString() }
        assertEquals(listOf("User" to gateway.user, "Server" to "127.0.0.1", "App version" to "1.0 (1)",
            "Server version" to gateway.serverVersion, "Server name" to gateway.serverName), rows)

        assertFalse(menu.findItem(R.id.logging).isVisible)
        // Index 1 is the Server row.
        repeat(8) { row(1).findViewById<TextView>(R.id.details).performClick() }
        // Host.run(100) lets the app handle the taps before the menu item is checked again.
        Host.run(100)
        assertTrue(menu.findItem(R.id.logging).isVisible)
    }
}
