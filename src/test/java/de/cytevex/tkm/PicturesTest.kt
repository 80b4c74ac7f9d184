/*
 * Checks the pictures on the control screen. At least two files must reach the image cache, and
 * the pager must hold four pages with the first image loaded. The labels must show the first door
 * and today. A tap on the right arrow must move to page one and to the second door's name.
 */
package de.cytevex.tkm

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import de.cytevex.tkm.util.ListAndImageLoaders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the door camera's pictures on the control screen. */
@RunWith(RobolectricTestRunner::class)
class PicturesTest : GatewayTest() {
    @Test
    fun picturesAreFetchedCachedAndShownWithDoorDayAndTimeAndTheArrowsPage() {
        val control = Host.loggedIn(gateway).get()
        // The elvis makes a missing cache directory count as zero files. It binds tighter than >=,
        // so the comparison is made on the size.
        Host.waitUntil { ListAndImageLoaders.cacheDir.list()?.size ?: 0 >= 2 }
        val pager = control.findViewById<ViewPager>(R.id.picture_pager)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(4, pager.adapter!!.count)
        Host.waitUntil { (pager.getChildAt(0) as ImageView).drawable != null }
        val name = control.findViewById<TextView>(R.id.doorName)
        assertEquals("Front door", name.text.toString())
        assertEquals("Today", control.findViewById<TextView>(R.id.day).text.toString())
        control.findViewById<View>(R.id.rightArrow).performClick()
        // Frames run for 1000 ms, so the page change completes before currentItem is read.
        Host.frames(control, 1000)
        assertEquals(1, pager.currentItem)
        assertEquals("Garden gate", name.text.toString())
        assertTrue(gateway.calls.count { it == "reqImage" } >= 2)
    }
}
