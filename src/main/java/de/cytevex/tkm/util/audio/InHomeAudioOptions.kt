/*
 * Reads the stored SIP audio settings from the user-data preferences, falling back to defaults. It
 * then sets the agent's tx and rx values and calls TFSIPUserAgent.init with the clock rate and
 * echo settings.
 */
package de.cytevex.tkm.util.audio

import android.content.Context.MODE_PRIVATE

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.util.TKMConstants
import de.jalnotia.sipuseragent.SipUserAgentOptions
import de.jalnotia.sipuseragent.TFSIPUserAgent

class InHomeAudioOptions {

    fun applySipAudioOptions() {
        val pref = TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName,
                MODE_PRIVATE)

        // Each default applies only when nothing is stored under its key; tx and rx are assigned
        // before init is called.
        TFSIPUserAgent.tx = pref.getFloat(TKMConstants.kPrefSIPtX, 1.0f)
        TFSIPUserAgent.rx = pref.getFloat(TKMConstants.kPrefSIPrX, 1.7f)

        val options = SipUserAgentOptions()
        options.clockRate = pref.getLong(TKMConstants.kPrefSIPclockRate, 8000)
        options.ecOptions = pref.getLong(TKMConstants.kPrefSIPecOptions, 0xa3)
        options.ecTailLength = pref.getLong(TKMConstants.kPrefSIPecTailLength, 40)

        TFSIPUserAgent.init(TKMApp.appContext, options)
    }
}
