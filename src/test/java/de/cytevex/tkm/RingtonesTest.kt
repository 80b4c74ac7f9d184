package de.cytevex.tkm

import android.app.NotificationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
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
        control.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.ringTones, 0)
        Host.frames(control, 200)
        val list = control.findViewById<RecyclerView>(R.id.toneList)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals(listOf("Ding", "Gong"), (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.name).text.toString() })
        assertEquals("ding", RingtoneHelper.getSelectedRingtoneInfo().fileName)

        row(1).performClick()
        assertEquals("gong", RingtoneHelper.getSelectedRingtoneInfo().fileName)
        assertEquals("android.resource://de.cytevex.tkm/${R.raw.gong}", RingtoneHelper.getSelectedRingtoneUri().toString())
        assertEquals("android.resource://de.cytevex.tkm/${R.raw._gong}", RingtoneHelper.getSelectedRingtoneUri(true).toString())
        val channel = control.getSystemService(NotificationManager::class.java).notificationChannels.single()
        assertEquals(RingtoneHelper.getSelectedRingtoneUri(true), channel.sound)
    }
}
