/*
 * Walks through the gallery after login. Days are listed newest first with their pictures; a tap
 * opens the big picture, and the toolbar's navigation button closes it. Select all and clear
 * toggle the delete action, and one selected picture is deleted on the gateway, in the cached list
 * and in the cache directory. Pictures are then deleted from the big picture until none remain and
 * the gallery goes away. Host.frames draws frames so animations finish before views are checked.
 */
package de.cytevex.tkm

import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.cytevex.tkm.gallery.GalleryFragment
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.ListAndImageLoaders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 7: the gallery. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest : GatewayTest() {
    @Test
    fun daysNewestFirstBigPictureAndSelectDelete() {
        val control = Host.loggedIn(gateway).get()
        control.findViewById<View>(R.id.galleryFab).performClick()
        // Three day groups are expected from the gateway's pictures: today, yesterday and one
        // older day.
        Host.waitUntil { control.findViewById<RecyclerView>(R.id.gallery_list)?.adapter?.itemCount == 3 }
        val list = control.findViewById<RecyclerView>(R.id.gallery_list)
        Host.frames(control, 200)
        fun day(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView as ConstraintLayout
        assertEquals(listOf("Today", "Yesterday"), (0..1).map { day(it).findViewById<TextView>(R.id.dateTitle).text.toString() })
        // Today holds pictures 0 and 1 and yesterday holds picture 2, so the oldest group's title
        // is picture 3's date.
        assertEquals(CacheAssistant.getImageList()[3].dateString, day(2).findViewById<TextView>(R.id.dateTitle).text.toString())
        assertEquals(3, day(0).childCount) // title and two pictures

        // a tap opens the big picture, the toolbar closes it
        day(1).findViewById<View>(1).performClick()
        Host.frames(control, 800)
        val big = control.findViewById<View>(R.id.bigPictureContainer)
        assertEquals(View.VISIBLE, big.visibility)
        assertEquals(CacheAssistant.getImageList()[2].name, big.findViewById<TextView>(R.id.doorName).text.toString())
        val toolbar = control.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        Host.run(200)
        assertEquals(View.GONE, big.visibility)

        // select all, clear, then select one picture and delete it
        fun deleteShown(): Boolean { Host.run(100); return toolbar.menu.findItem(R.id.delete).isVisible }
        shadowOf(control).clickMenuItem(R.id.select_all)
        assertTrue(deleteShown())
        shadowOf(control).clickMenuItem(R.id.clear_select)
        assertFalse(deleteShown())
        shadowOf(control).clickMenuItem(R.id.select_mode)
        val deleted = CacheAssistant.getImageList()[0]
        day(0).findViewById<View>(1).performClick()
        shadowOf(control).clickMenuItem(R.id.delete)
        Host.run(200)
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { CacheAssistant.getImageList().size == 3 }
        // The gateway keeps ids 2, 3 and 4, so the deleted picture had id 1.
        assertEquals(listOf(2, 3, 4), gateway.pictures.map { it.id })
        assertFalse(CacheAssistant.getImageList().any { it.id == deleted.id })
        // The cached image file goes as well, possibly after the list has updated, hence the wait.
        Host.waitUntil { ListAndImageLoaders.cacheDir.list()!!.none { it == CacheAssistant.getImageName(deleted) } }

        // from the big picture, delete the shown picture until none is left: the gallery closes
        shadowOf(control).clickMenuItem(R.id.clear_select)
        Host.frames(control, 200)
        day(0).findViewById<View>(1).performClick()
        Host.frames(control, 800)
        // Three pictures remain. Each pass deletes the shown one and waits until the gateway count
        // drops and the progress indicator is hidden.
        for (left in 2 downTo 0) {
            shadowOf(control).clickMenuItem(R.id.delete)
            Host.run(200)
            (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Host.waitUntil { gateway.pictures.size == left && control.findViewById<View>(R.id.galleryProgress)?.visibility != View.VISIBLE }
        }
        Host.run(500)
        assertTrue(control.supportFragmentManager.fragments.none { it is GalleryFragment })
    }
}
