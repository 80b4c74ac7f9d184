/*
 * Lets the user type four float levels, each saved to its own TKMApp property by its own Set
 * button, and shows four read-only values from TKMApp beside them. onCreate wires the buttons and
 * then fills every field from TKMApp's current state. The clear button nulls all eight properties
 * and redraws both groups of fields. Up navigation closes the activity.
 */
package de.cytevex.tkm.control

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class AudioSettingsActivity : AppCompatActivity() {

	private val log = TKMApp.logger.getLoggerKt(AudioSettingsActivity::class.java)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_audio_settings)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)

		setActionBarForActivity()

		// The level handlers differ only in field and property: empty input is skipped, so the
		// stored level stays as it was.
		findViewById<Button>(R.id.setSpeaker).setOnClickListener {
			if (findViewById<EditText>(R.id.inputSpeaker).text.isNotEmpty()) {
				// toFloatOrNull returns null for text such as "1.2.3", so a non-numeric entry
				// clears the stored level instead of keeping the old one.
				TKMApp.txLevel = findViewById<EditText>(R.id.inputSpeaker).text.toString().toFloatOrNull()
			}
		}
		findViewById<Button>(R.id.setMic).setOnClickListener {
			if (findViewById<EditText>(R.id.inputMic).text.isNotEmpty()) {
				TKMApp.rxLevel = findViewById<EditText>(R.id.inputMic).text.toString().toFloatOrNull()
			}
		}
		findViewById<Button>(R.id.setSpeakerD).setOnClickListener {
			if (findViewById<EditText>(R.id.inputSpeakerD).text.isNotEmpty()) {
				TKMApp.txLevelD = findViewById<EditText>(R.id.inputSpeakerD).text.toString().toFloatOrNull()
			}
		}
		findViewById<Button>(R.id.setMicD).setOnClickListener {
			if (findViewById<EditText>(R.id.inputMicD).text.isNotEmpty()) {
				TKMApp.rxLevelD = findViewById<EditText>(R.id.inputMicD).text.toString().toFloatOrNull()
			}
		}
		findViewById<Button>(R.id.clearData).setOnClickListener {
			TKMApp.rxLevel = null
			TKMApp.txLevel = null
			TKMApp.rxLevelD = null
			TKMApp.txLevelD = null
			TKMApp.rxValue = null
			TKMApp.txValue = null
			TKMApp.rxValueD = null
			TKMApp.txValueD = null
			// Both refreshes are needed after clearing because the value labels and the level
			// inputs read different properties.
			setValueFields()
			setLevelFields()
		}

		// Null properties are shown as empty text, so fields start blank until a level has been
		// set.
		setLevelFields()
		setValueFields()
	}

	override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
		when(menuItem.itemId) {
			android.R.id.home -> {
				finish()
			}
		}

		// After finish() the item still goes to the superclass, whose result is returned.
		return super.onOptionsItemSelected(menuItem)
	}

	private fun setValueFields() {
		findViewById<TextView>(R.id.spkrValue).text = TKMApp.txValue?.toString() ?: ""
		findViewById<TextView>(R.id.micValue).text = TKMApp.rxValue?.toString() ?: ""
		findViewById<TextView>(R.id.spkrValueD).text = TKMApp.txValueD?.toString() ?: ""
		findViewById<TextView>(R.id.micValueD).text = TKMApp.rxValueD?.toString() ?: ""
	}

	private fun setLevelFields() {
		findViewById<EditText>(R.id.inputSpeaker).setText(TKMApp.txLevel?.toString() ?: "")
		findViewById<EditText>(R.id.inputMic).setText(TKMApp.rxLevel?.toString() ?: "")
		findViewById<EditText>(R.id.inputSpeakerD).setText(TKMApp.txLevelD?.toString() ?: "")
		findViewById<EditText>(R.id.inputMicD).setText(TKMApp.rxLevelD?.toString() ?: "")
	}

	private fun setActionBarForActivity() {
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title = "Audio settings"
	}
}
