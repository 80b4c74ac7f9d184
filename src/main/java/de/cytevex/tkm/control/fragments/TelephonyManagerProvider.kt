/*
 * A function object that returns the system TelephonyManager from the application context, or null
 * if unavailable.
 */
package de.cytevex.tkm.control.fragments

import android.telephony.TelephonyManager
import de.cytevex.tkm.TKMApp

internal object TelephonyManagerProvider: () -> TelephonyManager? {
        override fun invoke(): TelephonyManager? {
                return TKMApp.appContext.getSystemService(TelephonyManager::class.java)
        }
}
