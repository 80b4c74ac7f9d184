/*
 * Follows the chain of screens the app opens, starting from its launcher intent. Each activity is
 * built, made visible and run for a second, then drawn into a numbered PNG under target/, and its
 * visible texts are printed. The next screen comes from the first started intent that names a
 * component. The loop stops after two screens or when nothing more is started, and the gateway is
 * stopped at the end.
 */
package de.cytevex.tkm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.cytevex.tkm.control.ControlActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (not a test of its own): the gateway stand-in up, TKMApp created,
 * ControlActivity launched from the launcher intent and the activities it starts after it, each
 * screen drawn into target/ and its texts printed. It drives nothing a user would do.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val gateway = Host.gateway()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        // Taking at most two screens keeps the loop finite even if each screen starts another.
        while (intent != null && screen < 2) {
            val activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().visible().get()
            Host.run(1000)
            val root = activity.window.decorView
            // Sizes below 320 by 480 are raised to those values, so a root that has no width or
            // height yet still gives a valid bitmap.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(320), root.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The screen number is incremented before use, so the first file is
            // screen-1-<activity>.png.
            val file = File("target/screen-${++screen}-${activity.javaClass.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen $screen: ${activity.javaClass.simpleName} -> $file")
            texts(root).forEach { println("  text: $it") }
            // Started intents without a component are skipped; if none has one, intent becomes
            // null and the loop ends.
            intent = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null }
        }
        gateway.stop()
    }

    /**
     * Collects texts depth-first from visible views only, so a hidden group hides its whole
     * subtree. A TextView with blank text contributes its hint instead, or nothing if the hint is
     * null too.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
