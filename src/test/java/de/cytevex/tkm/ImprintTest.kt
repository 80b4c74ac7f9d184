/*
 * Opens the imprint from the drawer and checks that the web view was loaded with the whole asset,
 * from its heading to its closing tags.
 */
package de.cytevex.tkm

import android.webkit.WebView
import de.cytevex.tkm.control.ControlActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16: the imprint from the app's assets. */
@RunWith(RobolectricTestRunner::class)
class ImprintTest {
    @Test
    fun theImprintFileIsShown() {
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        Host.drawer(control, R.id.impressum)
        val shown = shadowOf(control.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(shown.data.contains("<h2>TKM</h2>"))
        // trimEnd lets trailing whitespace or a newline after the closing tags pass.
        assertTrue(shown.data.trimEnd().endsWith("</body></html>"))
    }
}
