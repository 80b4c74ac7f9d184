/*
 * Opens the ringtone list from the drawer of a control screen that runs without a gateway. The
 * list must show Ding and Gong, with ding selected. After a tap on Gong, the choice must give the
 * gong resource for calls and the _gong resource when asked with true. That second URI must also
 * be the sound of the single notification channel.
 */
package de.cytevex.tkm

import android.app.NotificationManager
import android.widget.TextView
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.util.RingtoneHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 14: choose the ringtone. */
@RunWith(RobolectricTestRunner::class)
class RingtonesTest {
    @Test
    fun theTonesAreListedAndATappedOneIsStoredForCallsAndTheirChannel() {
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        Host.drawer(control, R.id.ringTones)
        val rows = Host.rows(control.findViewById(R.id.toneList))
        assertEquals(listOf("Ding", "Gong"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertEquals("ding", RingtoneHelper.getSelectedRingtoneInfo().fileName)

        rows[1].performClick()
        assertEquals("gong", RingtoneHelper.getSelectedRingtoneInfo().fileName)
        assertEquals("android.resource://de.cytevex.tkm/${R.raw.gong}", RingtoneHelper.getSelectedRingtoneUri().toString())
        assertEquals("android.resource://de.cytevex.tkm/${R.raw._gong}", RingtoneHelper.getSelectedRingtoneUri(true).toString())
        val channel = control.getSystemService(NotificationManager::class.java).notificationChannels.single()
        // The channel must use the variant returned with true, not the plain call tone.
        assertEquals(RingtoneHelper.getSelectedRingtoneUri(true), channel.sound)
    }
}
