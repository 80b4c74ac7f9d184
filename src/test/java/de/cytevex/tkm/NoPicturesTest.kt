/*
 * With the gateway holding no pictures, the control screen shows the single picture view and hides
 * both the pager and the right arrow. The two hidden views must be INVISIBLE, not GONE.
 */
package de.cytevex.tkm

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6 without pictures: the empty view. */
@RunWith(RobolectricTestRunner::class)
class NoPicturesTest : GatewayTest() {
    @Test
    fun noPicturesShowTheEmptyView() {
        gateway.pictures.clear()
        val control = Host.loggedIn(gateway).get()
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.picture).visibility)
        assertEquals(View.INVISIBLE, control.findViewById<View>(R.id.picture_pager).visibility)
        assertEquals(View.INVISIBLE, control.findViewById<View>(R.id.rightArrow).visibility)
    }
}
