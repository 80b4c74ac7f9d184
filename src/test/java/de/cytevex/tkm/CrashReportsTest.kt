/*
 * Checks that App Center is not configured before the control screen exists. After the screen is
 * set up and the looper runs, it must be configured with crash reporting enabled.
 */
package de.cytevex.tkm

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import de.cytevex.tkm.control.ControlActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 24: App Center starts with Crashes when the control screen opens. */
@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {
    @Test
    fun appCenterStartsWithCrashes() {
        assertFalse(AppCenter.isConfigured())
        Robolectric.buildActivity(ControlActivity::class.java).setup()
        Host.run(300)
        assertTrue(AppCenter.isConfigured())
        // isEnabled returns a future, and get waits for its value.
        assertTrue(Crashes.isEnabled().get())
    }
}
