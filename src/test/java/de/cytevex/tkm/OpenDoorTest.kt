/*
 * Opens a door through a drag and drop that the test feeds by hand. A long click on the door
 * button shows the big lock. The lock then receives started, entered, drop and ended events built
 * by drag(). Afterwards the lock must be gone, and the gateway must have opened door 11 exactly
 * once, with exactly two openDoor2 calls.
 */
package de.cytevex.tkm

import android.content.ClipData
import android.content.ClipDescription
import android.view.DragEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Job 8: open the door by dragging the door button onto the lock. */
@RunWith(RobolectricTestRunner::class)
class OpenDoorTest : GatewayTest() {
    /** A drag event as the window manager delivers it. */
    private fun drag(action: Int, clip: ClipData, result: Boolean = false): DragEvent =
        ReflectionHelpers.callStaticMethod(DragEvent::class.java, "obtain",
            ClassParameter.from(Int::class.java, action), ClassParameter.from(Float::class.java, 10f),
            ClassParameter.from(Float::class.java, 10f), ClassParameter.from(Float::class.java, 0f),
            ClassParameter.from(Float::class.java, 0f), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Any::class.java, null), ClassParameter.from(ClipDescription::class.java, clip.description),
            ClassParameter.from(ClipData::class.java, if (action == DragEvent.ACTION_DROP) clip else null),
            ClassParameter.from(android.view.SurfaceControl::class.java, null),
            ClassParameter.from(com.android.internal.view.IDragAndDropPermissions::class.java, null),
            ClassParameter.from(Boolean::class.java, result))

    @Test
    fun droppingTheDoorButtonOnTheLockOpensTheFirstDoorAfterTheNonce() {
        val control = Host.loggedIn(gateway).get()
        val button = control.findViewById<View>(R.id.doorOpen)
        val lock = control.findViewById<View>(R.id.doorLockBig)
        button.performLongClick()
        assertEquals(View.VISIBLE, lock.visibility)
        // no door called yet: the button drags "UNKNOWN", which means the first door
        val clip = ClipData.newPlainText(button.tag as CharSequence, "UNKNOWN")
        // Each event goes straight to the lock. drag() gives the clip data only to the drop event;
        // the others carry just its description.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP))
            lock.dispatchDragEvent(drag(action, clip))
        // The ended event carries result true, meaning the drop was accepted; after it the lock
        // must be hidden.
        lock.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, clip, result = true))
        assertEquals(View.GONE, lock.visibility)
        Host.waitUntil { gateway.openedDoors.isNotEmpty() }
        assertEquals(listOf("11"), gateway.openedDoors)
        // Both counts are exact: one opened door and two openDoor2 calls, so a repeated opening
        // would fail the test.
        assertEquals(2, gateway.calls.count { it == "openDoor2" })
    }
}
