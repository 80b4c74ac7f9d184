/*
 * A function object that returns the system Vibrator from the application context, or null.
 */
package de.cytevex.tkm.control.fragments

import android.os.Vibrator
import de.cytevex.tkm.TKMApp

internal object VibratorProvider: () -> Vibrator? {
        override fun invoke(): Vibrator? {
                return TKMApp.appContext.getSystemService(Vibrator::class.java)
        }
}
