package de.cytevex.tkm.control.fragments.draghelper

import android.view.DragEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.fragments.ControlFragment
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.webservice.InHomeDataManager
import logging.Level

/**
 * Implements event handler for drop onto image "Green is go!". Special feature is that it gets
 * more views, that should also be switched gone, when the drag has ended inside this view.
 *
 */
class DragEventListenerDoorOpen(vararg goneAfterDrop: View) : View.OnDragListener {

    private val goneViews: Array<out View> = goneAfterDrop
    private val log = TKMApp.logger.getLoggerKt(this::class.java)
    private var doorNumber: String? = null

    override fun onDrag(v: View, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                log.doLogFormatted(Level.DEBUG, "Drag started for view $v", null)
                // Returning false for a non-plain-text clip means this view gets no more events
                // for that drag, not even the drop.
                return event.clipDescription.hasMimeType("text/plain")
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                log.doLogFormatted(Level.DEBUG, "Drag entered view $v", null)
                // Green keyhole while the drag is over the view; red is restored on exit and at
                // the end.
                v.foreground = ResourcesCompat.getDrawable(TKMApp.appContext.resources, R.drawable.ic_schluesselloch_green_128dp, null)
                v.invalidate()
                return true
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                // NOOP
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                log.doLogFormatted(Level.DEBUG, "Drag exited view $v", null)
                v.foreground = ResourcesCompat.getDrawable(TKMApp.appContext.resources, R.drawable.ic_schluesselloch_red_128dp, null)
                v.invalidate()
                return true
            }
            DragEvent.ACTION_DROP -> {
                // Only the first clip item is read. It is kept in a field because the DRAG_ENDED
                // event carries no clip data.
                doorNumber = event.clipData.getItemAt(0).text.toString()
                log.doLogFormatted(Level.DEBUG, "Drag dropped for door: $doorNumber", null)
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                log.doLogFormatted(Level.DEBUG, "Drag ended: result: ${event.result}", null)
                // DRAG_ENDED reaches every listener that accepted the drag, so the view and the
                // extra views are hidden whether or not the drop landed here.
                v.visibility = View.GONE
                for (gv in goneViews) {
                    gv.visibility = View.GONE
                }
                v.foreground = ResourcesCompat.getDrawable(TKMApp.appContext.resources, R.drawable.ic_schluesselloch_red_128dp, null)
                v.invalidate()
                // Only if true was returned before, some door got dropped onto, openDoor() should
                // be called. It is only called, if the result == true
                if (event.result && !CacheAssistant.getDoorList().isEmpty()) {
                    // without a known door number fall back to the first known door
                    if (doorNumber.isNullOrEmpty() || doorNumber == ControlFragment.DOOR_UNKNOWN) {
                        // A stored number that is null, empty or DOOR_UNKNOWN is replaced by the
                        // number of the first cached door.
                        doorNumber =  CacheAssistant.getDoorList()[0].number
                    }
                    // The cached door's number may itself be null or empty, and then no door is
                    // opened.
                    if (!doorNumber.isNullOrEmpty()) {
                       InHomeDataManager.instance.openDoor(doorNumber!!)
                    }
                }
                return true
            }
            else -> {
                // An unexpected action also hides the view, and returning false declines it.
                v.visibility = View.GONE
                v.foreground = ResourcesCompat.getDrawable(TKMApp.appContext.resources, R.drawable.ic_schluesselloch_red_128dp, null)
                log.doLogFormatted(Level.ERROR, "Unknown action type received by OnDragListener.", null)
                return false
            }
        }
        // This is reached after ACTION_DROP and ACTION_DRAG_LOCATION. For the drop, this true is
        // what DRAG_ENDED later reports as event.result.
        return true
    }
}
