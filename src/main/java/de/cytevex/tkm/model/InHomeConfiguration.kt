/*
 * Holds the in-home SIP account settings, which Jackson maps to and from JSON, and builds the SIP
 * account config from them. sipAccountConfig picks the port and STUN use from the connection type
 * in localConfiguration. saveInPreferences stores the JSON in private shared preferences. The
 * nested ConfigurationCheck, shared through the companion, runs a main-dispatcher coroutine loop
 * that asks the shared data manager to reload the configuration every 45 seconds. poll starts that
 * loop once, and stopPolling cancels it.
 */
package de.cytevex.tkm.model

import android.content.Context

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.util.Foreground
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.util.json.StunConfigDeserializer
import de.cytevex.tkm.webservice.ManagerFactory
import de.cytevex.tkm.webservice.connection.SGConnectionType
import de.jalnotia.sipuseragent.TFAccountConfig
import de.jalnotia.sipuseragent.TFSIPUserAgent
import de.jalnotia.sipuseragent.TransportType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.pjsua_stun_use

/**
 * Unknown JSON keys are skipped, so extra server fields do not make deserialisation fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class InHomeConfiguration {

    var account: String = ""

    var ip: String? = null

    var name: String? = null

    var number: String? = null

    var password: String? = null

    var port = 0

    /**
     * Excluded from JSON, so saveInPreferences does not store it and deserialisation leaves the
     * default instance.
     */
    @field:JsonIgnore
    var localConfiguration = LocalConfiguration()

    var lastDoorNo: String? = null

    var isIhConfigured = false

    var isManPictureStore = false

    var isAllowDoorDirectCall = false

    var isAllowObservation = false

    var rpcPort = 0

    var dyndnsname: String? = null

    var hwId: String? = null

    var endpointUuid: String = ""

    /**
     * Mapped to the JSON key sipExtern. It replaces port when the connection type is GLOBAL.
     */
    @field:JsonProperty("sipExtern")
    var sipExternalPort = 0

    /**
     * Read from the nat key by a custom deserializer. When it is null, the GLOBAL path leaves STUN
     * use at TFAccountConfig's defaults.
     */
    @field:JsonProperty("nat")
    @field:JsonDeserialize(using = StunConfigDeserializer::class)
    var stunConfig: StunConfig? = null

    /**
     * Only ip, name and password are checked; account, number and port may still be empty or zero.
     */
    val isValid: Boolean
        get() = !ip.isNullOrEmpty() && !name.isNullOrEmpty() && !password.isNullOrEmpty()

    val transportType: TransportType
        get() = TransportType.TCP

    val sipAccountConfig: TFAccountConfig
        get() {
            // A new config is built on every access. With GLOBAL and a STUN config, each access
            // also pushes the STUN settings into the shared user agent instance.
            val config = TFAccountConfig(transportType, account)
            // This local copy shadows the property, so the external port can replace it without
            // changing the stored port.
            var port = port
            if (localConfiguration.connectionType == SGConnectionType.GLOBAL) {
                val stunConfig = this.stunConfig
                if (stunConfig != null) {
                    config.natConfig.sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
                    config.natConfig.mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
                    TFSIPUserAgent.instance.updateStunSettings(stunConfig)
                }
                port = sipExternalPort
            } else {
                config.natConfig.sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DISABLED
                config.natConfig.mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DISABLED
            }
            config.serverUrlWithPort = localConfiguration.serverUrl + ":" + port
            config.idUri =
                "sip:" + account + "@" + config.serverUrlWithPort + ";transport=" + transportType
            // Adds a Digest credential with realm *, so the password answers a challenge from any
            // realm. Data type 0 passes the password as data.
            config.sipConfig.authCreds.add(
                AuthCredInfo(
                    "Digest", "*", account, 0, password
                )
            )
            config.regConfig.registrarUri =
                "sip:" + config.serverUrlWithPort + ";transport=" + transportType
            // Lets pjsua rewrite the Contact and Via headers with the address the server sees,
            // which matters behind NAT.
            config.natConfig.contactRewriteUse = 1
            config.natConfig.viaRewriteUse = 1
            return config
        }

    /**
     * Throws only when Jackson cannot serialise. The write uses apply, so it is stored
     * asynchronously and a failed write is not reported here.
     */
    @Throws(JsonProcessingException::class)
    fun saveInPreferences() {
        val context = TKMApp.appContext
        val objectMapper = ObjectMapper()
        // Keeps objects without serialisable properties from failing the whole write.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        val stringValue = objectMapper.writeValueAsString(this)
        context.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE).edit()
            .putString(TKMConstants.kPrefSIPConfiguration, stringValue).apply()
    }

    /**
     * True only when the local server URL is non-null and non-empty.
     */
    fun hasServiceUrl(): Boolean {
        return localConfiguration.serverUrl != null && localConfiguration.serverUrl!!.isNotEmpty()
    }

    class ConfigurationCheck {
        /**
         * Handle of the polling coroutine. Null means no loop is active, and poll relies on this
         * to avoid starting a second one.
         */
        private var runJob: Job? = null

        /**
         * Stops the configuration check polling.
         */
        fun stopPolling() {
            runJob?.cancel()
            runJob = null
        }

        /**
         * Starts a timer that periodically fetches the current configuration information,
         * unless one is already running.
         */
        fun poll() {
            if (runJob != null) {
                // A job is already running.
                return
            }
            run()
        }

        private fun run() {
            // Runs on the main dispatcher. runJob is cleared by stopPolling, or when this coroutine
            // is cancelled while it is still the running one.
            runJob = GlobalScope.launch(Dispatchers.Main) {
                try {
                    // Counts the time spent skipping checks in the background. It goes back to 0
                    // once a request is started.
                    var elapsedSinceValidResponse = 0L
                    delay(FORTY_FIVE_SEC)
                    // Example: in the background, the counter reaches 900000 ms after 20 skipped
                    // 45-second rounds, so round 21 requests anyway and resets it to 0.
                    while (true) {
                        // Do not execute in background for 15 mins after its last request.
                        if (!Foreground.get().isBackground() ||
                            elapsedSinceValidResponse >= FIFTEEN_MINUTES
                        ) {
                            // Both callbacks do nothing and onError returns false, so the loop
                            // continues whatever the result.
                            ManagerFactory.sharedDataManager.loadConfiguration(object : IServiceCallback<InHomeConfiguration> {
                                override fun onSuccess(obj: ResponseObject<InHomeConfiguration>) {
                                }

                                override fun onError(obj: ResponseObject<InHomeConfiguration>): Boolean {
                                    return false
                                }
                            })
                            // The reset happens once the request is issued, not when a valid
                            // response comes back.
                            elapsedSinceValidResponse = 0
                        } else {
                            // App in background. Do not do the check. Wait until the next try.
                            elapsedSinceValidResponse += FORTY_FIVE_SEC.toLong()
                        }
                        delay(FORTY_FIVE_SEC)
                    }
                } catch (e: CancellationException) {
                    // The identity check keeps a cancelled old loop from clearing the handle of a
                    // newer job started after stopPolling.
                    if (runJob == coroutineContext[Job]) runJob = null
                }
            }
        }

        companion object {
            private const val FORTY_FIVE_SEC = 45 * 1000L
            private const val FIFTEEN_MINUTES = 15 * 60 * 1000L
        }
    }

    companion object {
        /**
         * A single checker shared by all callers. Because it is a var it can be replaced, but
         * replacing it does not cancel a loop the old instance is still running.
         */
        var configurationCheck = ConfigurationCheck()
    }
}
