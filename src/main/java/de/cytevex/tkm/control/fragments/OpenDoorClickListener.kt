/*
 * Turns the open-door image's background red on each tap, then after 200 ms on the main thread
 * sets the fragment's deactivateDoorBackground flag. The pending job lives in the shared companion
 * field, so a repeat tap cancels it and restarts the 200 ms wait.
 */
package de.cytevex.tkm.control.fragments

import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import de.cytevex.tkm.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OpenDoorClickListener(private val fragment: CallControlFragment): View.OnClickListener {
    override fun onClick(v: View?) {

        if (CallControlFragment.doorBackgroundJob != null) {
            CallControlFragment.doorBackgroundJob?.cancel()
        }

        val background = fragment.requireView().findViewById<ImageView>(R.id.callOpenDoor)
        background.background = ResourcesCompat.getDrawable(fragment.resources, android.R.color.holo_red_dark, null)

        // GlobalScope keeps this job independent of the fragment's lifecycle.
        CallControlFragment.doorBackgroundJob = GlobalScope.launch(Dispatchers.Main) {
            delay(200L)
            fragment.deactivateDoorBackground.value = true
        }
    }
}
