/*
 * Runs code after layout and converts between dp and pixels using the app's display density.
 */
package de.tw.kotlinutils

import android.view.View
import android.view.ViewTreeObserver
import de.cytevex.tkm.TKMApp

fun <T : View> T.afterMeasured(f: T.() -> Boolean) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener runs on every layout pass until f returns true, then removes itself.
            if (f()) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    })
}

/**
 * Adding 0.5 before truncating rounds, so at density 2.75, 10 dp gives 28 pixels.
 */
fun dpsToPixel(dps: Int) = (dps * TKMApp.appContext.resources.displayMetrics.density + 0.5f).toInt()

fun pixelToDps(pixel: Int) = (pixel / TKMApp.appContext.resources.displayMetrics.density + 0.5f).toInt()
