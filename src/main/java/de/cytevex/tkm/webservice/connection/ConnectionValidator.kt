/*
 * Decides whether the home server is reached at its configured local ip or at its dyndns name, and
 * publishes the chosen URL through GlobalRepo. Once the user is validated, validateConnection
 * loads the configuration if it isn't valid yet. On a network other than Wi-Fi or VPN it then
 * picks the global address directly; otherwise it pings both addresses, giving the local one a
 * head start. A per-attempt ConnectionStatus accepts the first ping that answers with the
 * configured hwId and ignores every later result. The shared isActive flag keeps a second
 * validation from starting while one is running.
 */
package de.cytevex.tkm.webservice.connection

import android.content.Context
import android.net.ConnectivityManager

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.InHomeConfiguration
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.ErrorManager
import de.cytevex.tkm.util.IErrorManager
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.InHomeNetManager
import de.jalnotia.sipuseragent.TFSIPUserAgent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Level

class ConnectionValidator : IErrorManager {

    companion object {
        /**
         * Shared through the companion. It is set when a validation starts and cleared when a ping
         * or configuration load finishes, in the global-network branch, and in handleError.
         */
        var isActive = false
        private val syncObject: Any = Any()
        /**
         * Milliseconds the global ping waits after the local ping starts, so a reachable local
         * server tends to answer first and decide the status.
         */
        private const val LOCAL_PING_HEADSTART_IN_MS = 200
        /**
         * Seconds, passed to pingRpc for each of the two pings.
         */
        private const val TIMEOUT_IN_S = 5.5
    }
    private val log = TKMApp.logger.getLoggerKt(javaClass)
    /**
     * Taken from validateConnection, and also set by persistStatus when the connection type
     * changes. When true, it makes persistStatus ask InHomeDataManager to ensure reachability.
     */
    private var forceReachCheck: Boolean = false
    /**
     * Counts configuration loads over this instance's lifetime and is never reset. After the first
     * load, a successful load no longer leads to a ping.
     */
    private var configurationRetries: Int = 0

    /**
     * Registered only while pings run. Any error reported to ErrorManager in that time clears the
     * published server URL, ends the validation and unregisters this handler.
     */
    override fun handleError(e: Exception): Boolean {
        log.doLogFormatted(Level.ERROR, "Error handled called with exception: ${e.message}", null)

        GlobalRepo.serverUrl.postValue(null)
        isActive = false
        ErrorManager.instance.unregisterHandler(this)
        return true
    }

    fun validateConnection(forceEnsureReachability: Boolean = false) {
        if (!InHomeDataManager.instance.isUserValidated()) {
            // no validation before user validation
            return
        }

        synchronized(syncObject) {
            if (isActive) {
                return
            }
        }
        forceReachCheck = forceEnsureReachability
        isActive = true
        // An invalid configuration is reloaded first. loadConfiguration pings only if the reload
        // made it valid and this was the instance's first load.
        val config = InHomeDataManager.instance.getConfiguration()
        if (!config.isValid) {
            loadConfiguration()
        }
        else {
            pingRpcServer(config)
        }
    }

    private fun pingRpcServer(configuration: InHomeConfiguration) {
        val localIp = configuration.ip
        val rpcPort = configuration.rpcPort
        val hardwareId = configuration.hwId
        // Both URLs use plain http and the RPC port; only the host differs, the configured ip
        // locally and the dyndns name globally.
        val localUrl = "http://$localIp:$rpcPort"
        val dyndnsname = configuration.dyndnsname
        val globalUrl = "http://$dyndnsname:$rpcPort"

        // A new status for each attempt, shared by both ping callbacks; whichever reaches it first
        // decides the result.
        val status = ConnectionStatus()

        // Off Wi-Fi and VPN the local address is never tried. The global address is taken without
        // a ping, and isActive is cleared at once.
        if (useGlobalNetwork()) {
            status.setState(SGConnectionType.GLOBAL, dyndnsname)
            isActive = false
        }
        else {
            // Each ping callback unregisters this handler again, whether it succeeds or fails. A
            // ping that answers with another hwId counts as failed.
            ErrorManager.instance.registerHandler(this, true)
            log.doLogFormatted(Level.INFO, "Starting ping for local network: $localUrl", null)

            // Example: with hwId "A", an answer "A" sets LOCAL with the local ip. An answer of
            // null or "B" only marks local as inactive and leaves the decision to the global ping.
            InHomeDataManager.instance.pingRpc(localUrl, TIMEOUT_IN_S, object : IServiceCallback<String> {
                override fun onSuccess(obj: ResponseObject<String>) {
                    ErrorManager.instance.unregisterHandler(this@ConnectionValidator)
                    // get Answer with hwId and check if it is compatible
                    if (obj.resultObject != null && obj.resultObject ==  hardwareId) {
                        status.setState(SGConnectionType.LOCAL, localIp)
                    } else {
                        status.setLocalConnInactive()
                    }
                    // This is cleared as soon as this ping returns, even while the global ping is
                    // still pending.
                    isActive = false
                }

                override fun onError(responseObject: ResponseObject<String>): Boolean {
                    ErrorManager.instance.unregisterHandler(this@ConnectionValidator)
                    status.setLocalConnInactive()
                    isActive = false
                    return false
                }
            })
            // give the local ping a head start before pinging the global address
            GlobalScope.launch(Dispatchers.Main) {
                delay(LOCAL_PING_HEADSTART_IN_MS.toLong())
                log.doLogFormatted(Level.INFO, "Starting ping for global network: $globalUrl", null)

                // Same handling as the local ping, except that a match sets GLOBAL with the dyndns
                // name.
                InHomeDataManager.instance.pingRpc(globalUrl, TIMEOUT_IN_S, object : IServiceCallback<String> {
                    override fun onSuccess(obj: ResponseObject<String>) {
                        ErrorManager.instance.unregisterHandler(this@ConnectionValidator)
                        // get Answer with hwId and check if it is compatible
                        if (obj.resultObject != null && obj.resultObject == hardwareId) {
                            status.setState(SGConnectionType.GLOBAL, dyndnsname)
                        } else {
                            status.setGlobalConnInactive()
                        }
                        isActive = false
                    }

                    override fun onError(responseObject: ResponseObject<String>): Boolean {
                        ErrorManager.instance.unregisterHandler(this@ConnectionValidator)
                        status.setGlobalConnInactive()
                        isActive = false
                        return false
                    }
                })
            }
        }

    }

    private fun loadConfiguration() {
        configurationRetries++
        InHomeDataManager.instance.loadConfiguration(object : IServiceCallback<InHomeConfiguration> {
            override fun onSuccess(obj: ResponseObject<InHomeConfiguration>) {
                // Validity is judged on the configuration InHomeDataManager now holds, not on obj.
                if (configurationRetries <= 1 && InHomeDataManager.instance.getConfiguration().isValid) {
                    pingRpcServer(InHomeDataManager.instance.getConfiguration())
                }
                else {
                    isActive = false
                }
            }

            // A failed load ends the validation without trying any ping.
            override fun onError(responseObject: ResponseObject<InHomeConfiguration>): Boolean {
                isActive = false
                return true
            }
        })

    }

    /**
     * With no active network, localNetwork stays true, so both pings are tried. Only a known type
     * other than Wi-Fi or VPN, such as mobile data, selects the global network.
     */
    private fun useGlobalNetwork(): Boolean {
        // check internet connection
        val cm = TKMApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        var localNetwork = true
        if (networkInfo != null) {
            when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_VPN -> {
                    localNetwork = true
                }  else -> {
                    localNetwork = false
                }
            }
        }

        return !localNetwork
    }

    /**
     * Collects the outcome of one attempt. Example: the local ping fails and the global ping
     * answers with the right hwId, so setLocalConnInactive only records its flag and
     * setState(GLOBAL) persists. If both pings fail, the second inactive mark persists type NONE
     * with a null URL.
     */
    inner class ConnectionStatus {
        private var serverUrl: String? = null
        private var localConnInactive: Boolean = false
        private var globalConnInactive: Boolean = false
        /**
         * Set by whichever call first decides the outcome, so persistStatus runs at most once for
         * each attempt.
         */
        private var isStateDetermined: Boolean = false
        /**
         * Stays NONE with a null URL when both pings fail, and persistStatus then publishes null.
         */
        private var connectionType = SGConnectionType.NONE
        private val log = TKMApp.logger.getLoggerKt(javaClass)

        internal fun setLocalConnInactive() {
            localConnInactive = true

            if (globalConnInactive && !isStateDetermined) {
                isStateDetermined = true
                persistStatus()
            }
        }

        internal fun setGlobalConnInactive() {
            globalConnInactive = true

            if (localConnInactive && !isStateDetermined) {
                isStateDetermined = true
                persistStatus()
            }
        }

        /**
         * Ignored once the state is determined, so a later success never overrides an earlier
         * result.
         */
        @Synchronized internal fun setState(connectionType: SGConnectionType, serverUrl: String?) {
            if (!isStateDetermined) {
                isStateDetermined = true
                this.connectionType = connectionType
                this.serverUrl = serverUrl
                persistStatus()
            }
        }

        /**
         * A changed connection type is written into the local configuration, all SIP accounts are
         * removed and forceReachCheck is set. A null URL is then assigned directly. Otherwise the
         * RPC port is copied to InHomeNetManager and the URL is posted.
         */
        private fun persistStatus() {
            val localConfiguration = InHomeDataManager.instance.getConfiguration().localConfiguration
            if (localConfiguration.connectionType != connectionType) {
                log.doLogFormatted(Level.DEBUG, "Set new type: $connectionType, URL: $serverUrl", null)
                localConfiguration.serverUrl = serverUrl
                localConfiguration.connectionType = connectionType
                TFSIPUserAgent.instance.removeAllSIPAccounts()
                forceReachCheck = true
            }

            if (serverUrl == null) {
                GlobalRepo.serverUrl.value = null
            }
            else {
                InHomeNetManager.useRpcPort = InHomeDataManager.instance.getConfiguration().rpcPort
                // Skips posting an unchanged URL, because LiveData would notify observers again
                // even for the same value.
                if (serverUrl != GlobalRepo.serverUrl.value) {
                    GlobalRepo.serverUrl.postValue(serverUrl)
                }
            }
            // True when the caller forced it or when the connection type has just changed.
            if (forceReachCheck) {
                InHomeDataManager.instance.ensureReachabilityIfNeededAndWanted()
            }
        }
    }
}
