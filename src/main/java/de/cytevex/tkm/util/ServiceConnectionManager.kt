/*
 * Wraps the SIP user agent singleton for placing calls and registering accounts. init applies
 * audio options if the agent is not yet initialized, sets isInitialized and returns the lazily
 * created single instance. That instance's methods push the SIP settings from an
 * InHomeConfiguration into the agent before acting.
 */
package de.cytevex.tkm.util

import android.app.Activity
import android.content.Context
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.InHomeConfiguration
import de.cytevex.tkm.util.audio.InHomeAudioOptions
import de.jalnotia.sipuseragent.TFCall
import de.jalnotia.sipuseragent.TFSIPHeaderFactory
import de.jalnotia.sipuseragent.TFSIPUserAgent

class ServiceConnectionManager private constructor() {

    fun makeCallToNumber(phoneNumber: String, xHeaders: Map<String, String>, config: InHomeConfiguration?, callback: TFSIPUserAgent.ICallActionsCallback): Boolean {
        val callType = TFSIPHeaderFactory.getCallType(xHeaders)
        // Only door calls store the dialed number as the last called number in preferences.
        if (callType == TFCall.CallType.DoorCall) {
            TKMApp.appContext.applicationContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE).edit().putString(TKMConstants.kPrefLastCalledNumber, phoneNumber).apply()
        }
        // A valid configuration updates the agent's account before dialing, while a null or
        // invalid one keeps the current account. The agent's call result is returned unchanged.
        if (config != null && config.isValid) {
            TFSIPUserAgent.instance.updateAccountConfig(config.sipAccountConfig)
        }

        return TFSIPUserAgent.instance.makeCallToNumber(phoneNumber, xHeaders, callback)
    }

    fun registerAccount(activity: Activity?, config: InHomeConfiguration) {
        if (activity != null) {
            // With an Activity, registration runs on its UI thread. Without one, it runs on the
            // caller's thread, which is first registered with the SIP agent if needed.
            activity.runOnUiThread { registerAccount(config) }
        } else {
            TFSIPUserAgent.registerThreadIfNecessary()
            registerAccount(config)
        }
    }

    private fun registerAccount(config: InHomeConfiguration?) {
        // Null or invalid configurations are ignored without any error.
        if (config != null && config.isValid) {
            TFSIPUserAgent.instance.addSIPAccount(config.sipAccountConfig)
        }
    }

    companion object {
        var isInitialized = false

        fun init(): ServiceConnectionManager {
            // Audio options are applied only while the agent reports itself uninitialized.
            // isInitialized is set only here, not when instance is read directly.
            if (!TFSIPUserAgent.isInitialized()) {
                val sipAudioOptions = InHomeAudioOptions()
                sipAudioOptions.applySipAudioOptions()
            }

            isInitialized = true
            return instance
        }

        val instance: ServiceConnectionManager by lazy { ServiceConnectionManager() }
    }

}
