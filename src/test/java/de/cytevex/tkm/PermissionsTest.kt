/*
 * Runs without a gateway and checks two permission flows. On the login screen, the microphone
 * request is answered with a denial and the screen is paused and resumed. A snackbar then explains
 * the need, and its action opens the app's settings page. On the control screen, the overlay
 * settings page is started for a result. Answering it with overlays allowed makes the view model
 * report that the chat head is possible.
 */
package de.cytevex.tkm

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.login.LoginActivityNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Job 23: the microphone asked on the login screen, the overlay on the control screen. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * Finds the snackbar's text in the window's view tree and gives null while none is shown,
     * which the wait below relies on.
     */
    private fun snackbarText(activity: Activity) =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun microphoneIsAskedAndAfterAFinalDenialExplainedWithASettingsLink() {
        val controller = Robolectric.buildActivity(LoginActivityNew::class.java).setup()
        val login = controller.get()
        val request = shadowOf(login).lastRequestedPermission
        // single() also checks that the microphone was the only permission in this request.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The pause and resume come after the denial, and the explanation is checked only once the
        // screen has resumed.
        controller.pause().resume()
        // the denial's snackbar makes way for the explanation's, with an animation in between
        Host.waitUntil { snackbarText(login) != null && login.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.visibility == View.VISIBLE }
        assertEquals(login.getString(R.string.permission_microphone_explanation), snackbarText(login))
        login.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Drains the started activities, so the settings action is found whatever else was
        // started.
        val started = generateSequence { shadowOf(login).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)
    }

    @Test
    fun overlayIsAskedAndWhenGrantedTheChatHeadIsPossible() {
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        val request = generateSequence { shadowOf(control).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        // Overlay drawing is allowed before the result is delivered, so the grant is already in
        // place when the activity handles the result.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(control).receiveResult(request.intent, Activity.RESULT_OK, null)
        // ViewModelProviders.of(control) gives the view model held by this activity, the same
        // instance the activity updates.
        assertTrue(ViewModelProviders.of(control).get(ControlViewModel::class.java).chatHeadPossible)
    }
}
