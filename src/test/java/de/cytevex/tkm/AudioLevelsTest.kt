/*
 * Sets all four levels through the audio settings screen and checks that they reach TKMApp. It
 * then reopens the screen to see them shown again, and clears them.
 */
package de.cytevex.tkm

import android.widget.Button
import android.widget.EditText
import de.cytevex.tkm.control.AudioSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 18: the audio levels for speaker and earpiece mode. */
@RunWith(RobolectricTestRunner::class)
class AudioLevelsTest {
    @Test
    fun levelsAreSetShownAgainAndCleared() {
        var screen = Robolectric.buildActivity(AudioSettingsActivity::class.java).setup().get()
        val fields = listOf(R.id.inputSpeaker to R.id.setSpeaker, R.id.inputMic to R.id.setMic,
            R.id.inputSpeakerD to R.id.setSpeakerD, R.id.inputMicD to R.id.setMicD)
        // Each input gets i + 1 followed by .5, so the four fields read 1.5, 2.5, 3.5 and 4.5, and
        // each is applied by its own button.
        fields.forEachIndexed { i, (input, set) ->
            screen.findViewById<EditText>(input).setText("${i + 1}.5")
            screen.findViewById<Button>(set).performClick()
        }
        assertEquals(listOf(1.5f, 2.5f, 3.5f, 4.5f), listOf(TKMApp.txLevel, TKMApp.rxLevel, TKMApp.txLevelD, TKMApp.rxLevelD))

        // A freshly built screen must read the stored levels back into its inputs.
        screen = Robolectric.buildActivity(AudioSettingsActivity::class.java).setup().get()
        assertEquals(listOf("1.5", "2.5", "3.5", "4.5"), fields.map { screen.findViewById<EditText>(it.first).text.toString() })
        screen.findViewById<Button>(R.id.clearData).performClick()
        // Only txLevel is checked for null after clearing, but all four inputs must be emptied.
        assertNull(TKMApp.txLevel)
        assertEquals(listOf("", "", "", ""), fields.map { screen.findViewById<EditText>(it.first).text.toString() })
    }
}
