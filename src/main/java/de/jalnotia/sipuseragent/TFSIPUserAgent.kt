/*
 * A singleton SIP user agent built on pjsua2: the companion's `instance` creates it lazily under a
 * semaphore, and `init` loads an optional JSON config, configures logging and media, starts the
 * endpoint with UDP and TCP transports and leaves only PCMA/8000/1 enabled. Accounts live in a
 * list, and each newly added one is marked default; outgoing calls go through makeCallToNumber,
 * which places one call at a time and parks the others in callQueue. pjsua2 callbacks (incoming
 * call, registration, call state, instant message) update the calls map and forward events to
 * Observable observers, always after setChanged. Methods that touch pjsua2 from arbitrary threads
 * call registerThreadIfNecessary first. After each successful registration a 3-second coroutine
 * timer unregisters all accounts unless one has active calls.
 */
package de.jalnotia.sipuseragent

import android.content.Context

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.StunConfig

import java.io.File
import java.util.Observable
import java.util.concurrent.Semaphore

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Level

import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.ContainerNode
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.Error
import org.pjsip.pjsua2.JsonDocument
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnInstantMessageParam
import org.pjsip.pjsua2.OnNatCheckStunServersCompleteParam
import org.pjsip.pjsua2.OnNatDetectionCompleteParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.OnSelectAccountParam
import org.pjsip.pjsua2.OnTransportStateParam
import org.pjsip.pjsua2.StringVector
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_log_decoration
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua2JNI

/**
 * The constructor is private, so the only instance is the one created by the companion's
 * `instance` getter.
 */
class TFSIPUserAgent private constructor(): Observable() {

    private var logWriter: TFLogWriter? = null
    /**
     * Both transport ids are assigned from transportCreate in init.
     */
    private var transportIdTCP = 0
    private var transportIdUDP = 0
    private var isInitialized = false
    /**
     * Resolved against the app's filesDir in init; if that file is absent, defaults are used.
     */
    private val configName = "pjsua2.json"
    /**
     * Applied to both the file/writer level and the console level of the pjsip log config.
     */
    private val pjLogLevel = 5
    private val accounts = ArrayList<TFAccount>() // TODO: list may be to much => only one account should be need
    /**
     * Holds Runnables that makeCallToNumber adds while another call is being placed;
     * runNextCallInQueue runs and removes them head first.
     */
    private val callQueue: MutableList<Runnable> = mutableListOf()
    /**
     * Keyed by the pjsua2 call id; filled for successful outgoing calls and for incoming calls,
     * emptied per call on Disconnected.
     */
    private val calls: MutableMap<Int, TFCall> = HashMap()
    private val sipTpConfig = TransportConfig()
    private val epConfig = EpConfig()
    val endPoint = InternalEndpoint()

    /**
     * Public so callers can clear it once a placed call settles; makeCallToNumber clears it only
     * when no default account exists or makeCall throws.
     */
    var isCurrentActiveQueueCall: Boolean = false

    var isMute = false
        private set

    /**
     * Returns the first account whose isDefault is true, or null when the list is empty or none is
     * default.
     */
    fun getDefaultAccount(): TFAccount? {
        for (acc in accounts) {
            if (acc.isDefault()) // TODO: add id, uri or something else, for selecting of accounts
                return acc
        }

        return null
    }

    interface ICallActionsCallback {
        fun callRegistered(call: TFCall)
        fun callError()
    }

    /**
     * Passes the raw param to observers; without setChanged, Observable would drop the
     * notification.
     */
    fun onInstantMessage(xmlMessage: OnInstantMessageParam) {
        setChanged()
        notifyObservers(xmlMessage)
    }

    /**
     * Reads the endpoint config from the document root and the transport config from its
     * "SipTransport" container; an exception is only printed, keeping whatever was read before it,
     * and delete frees the native document either way.
     */
    private fun loadConfig(filename: String) {

        val configDocument = JsonDocument()

        try {
            configDocument.loadFile(filename)
            val rootContainer = configDocument.getRootContainer()

            epConfig.readObject(rootContainer)

            val sipTransportConfig: ContainerNode = rootContainer.readContainer("SipTransport")
            sipTpConfig.readObject(sipTransportConfig)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        configDocument.delete()
    }

    /**
     * A throw from one account ends the loop, but finally still clears the list, so accounts after
     * it are dropped without delete.
     */
    fun removeAllSIPAccounts() {
        try {
            for (acc in accounts) {
                if (acc.isRegistered)
                    acc.setRegistration(false)
                acc.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            accounts.clear()
        }
    }

    /**
     * Each account has its own try so one failing setRegistration does not stop the rest; the
     * accounts stay in the list for later re-registration.
     */
    private fun unregisterAllAccounts(){
        if(!accounts.isEmpty()){
            accounts.forEach { acc ->
                try {
                    if(acc.isRegistered){
                        acc.setRegistration(false)
                    }

                }catch (e: Exception){
                    log.doLogFormatted(Level.ERROR, "Error while un-registering account ${acc.getId()}", null)
                }
            }
        }
    }

     /**
      * Cancelling first means only the newest timer survives, so each successful registration
      * restarts the 3000 ms window; if any account still has active calls when it fires, the
      * coroutine returns without unregistering.
      */
     private fun unregisterIfNecessaryAfterTimeout(){
        unregisterTimerJob?.cancel()
        unregisterTimerJob = GlobalScope.launch {
            delay(REGISTRATION_LIFETIME_IN_MS.toLong())
            accounts.forEach { acc ->
                if(acc.hasActiveCalls()) return@launch
            }
            log.doLogFormatted(Level.ERROR, "Unregister all Accounts. There are no calls.", null)
            // a pool thread that pjsip has not seen yet
            registerThreadIfNecessary()
            unregisterAllAccounts()
        }
    }

    /**
     * An account whose accountUuid is already present is ignored; creation failures are printed
     * and rethrown as RuntimeException.
     */
    fun addSIPAccount(accConfig: TFAccountConfig){
        val alreadyRegistered = accounts.filter { acc ->
            acc.cfg.accountUuid == accConfig.accountUuid
        }.any()

        if(alreadyRegistered){
            return
        }

        try {
            val acc = TFAccount(accConfig)
            acc.create(accConfig)
            // Copying the UUID onto the account's cfg is what the duplicate check above and
            // updateAccountConfig compare against.
            acc.cfg.accountUuid = accConfig.accountUuid
            accounts.add(acc)

            log.doLogFormatted(Level.DEBUG, "created Account " + acc.getId(), null)

            acc.setDefault()
        } catch (e: Exception) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    private fun registerCall(call: TFCall) {
        calls[call.getId()] = call
    }

    private fun unregisterCall(call: TFCall) {
        calls.remove(call.getId())
    }

    /**
     * Muting sets the receive level of media 0 to 0.0; unmuting restores the companion rx, not the
     * level the call had before. Both directions are then connected again: capture device to call,
     * call to playback device. getMedia runs outside the try, so its failure reaches the caller.
     */
    fun muteCall(call: TFCall, mute: Boolean) {
        registerThreadIfNecessary()

        val callAudioMedia = AudioMedia.typecastFromMedia(call.getMedia(0))
        try {
            // Connect the call audio media to sound device
            callAudioMedia.adjustRxLevel(if(mute) 0.0f else rx)
            isMute = mute

            endPoint.audDevManager().getCaptureDevMedia().startTransmit(callAudioMedia)
            callAudioMedia.startTransmit(endPoint.audDevManager().getPlaybackDevMedia())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * @return <ReceiveLevel, TransmitLevel>
     */
    fun getAudioLevels(call: TFCall): Pair<Long, Long>{
        registerThreadIfNecessary()
        val callAudioMedia = AudioMedia.typecastFromMedia(call.getMedia(0))
        val rx = callAudioMedia.rxLevel
        val tx = callAudioMedia.txLevel

        return Pair(rx, tx)
    }


    /**
     * The new values are also stored in the companion rx and tx, so later outgoing calls and
     * unmuting use them; while muted, newRx is stored but not applied, so unmute brings it into
     * effect.
     */
    fun adjustAudioLevels(call: TFCall, newRx: Float = 1.7f, newTx: Float = 1.1f){
        registerThreadIfNecessary()
        val callAudioMedia = AudioMedia.typecastFromMedia(call.getMedia(0))
        try {
            // Connect the call audio media to sound device
            if(!isMute){
                callAudioMedia.adjustRxLevel(newRx)
            }

            rx = newRx
            callAudioMedia.adjustTxLevel(newTx)
            tx = newTx

            endPoint.audDevManager().getCaptureDevMedia().startTransmit(callAudioMedia)
            callAudioMedia.startTransmit(endPoint.audDevManager().getPlaybackDevMedia())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While another call is being placed, the request is wrapped in a Runnable and true is
     * returned; that Runnable only retries if run within 5000 ms, e.g. queued at t=1000 and run at
     * t=5500 it calls again, run at t=6000 or later it does nothing. A placed call returns false
     * whether it succeeded or failed; the outcome arrives through the callback.
     */
    fun makeCallToNumber(number: String, callHeader: Map<String,String>, callback: ICallActionsCallback): Boolean {
        registerThreadIfNecessary()
        if(isCurrentActiveQueueCall){
            val beginMoment = System.currentTimeMillis() // only for 5 seconds in the queue
            val queuedCall = Runnable {
                if(beginMoment + 5000 > System.currentTimeMillis()){
                    makeCallToNumber(number, callHeader, callback)
                }
            }

            callQueue.add(queuedCall)
            return true
        }

        isCurrentActiveQueueCall = true
        val prm = CallOpParam()
        prm.opt.audioCount = 1
        prm.opt.videoCount = 0

        val acc = getDefaultAccount()

        if(acc == null){
            log.doLogFormatted(Level.DEBUG, "CANNOT MAKE CALL. ACCOUNT IS NOT SET", null)
            isCurrentActiveQueueCall = false
            return false
        }

        // With number "100" and serverUrlWithPort "host:5060" this yields "sip:100@host:5060"
        // followed by the transport suffix from toFormattedString.
        val destUri = "sip:$number" + "@" + acc.cfg.serverUrlWithPort + acc.cfg.transportType.toFormattedString()

        callHeader.let { header ->
            // SipHeaderVector should be attached exactly in this call state (calling state). Otherwise does not pass to outgoing transaction!
            val sipHeaderVector = TFSIPHeaderFactory.createSIPHeaderVectorFromMap(header)
            sipHeaderVector?.also {
                prm.txOption.headers = sipHeaderVector
            }
        }

        // INVALID_ID marks a new outgoing call; the current companion tx and rx are handed to it.
        val call = TFCall(acc, pjsua2JNI.INVALID_ID_get(), tx, rx)

        try {
            call.makeCall(destUri, prm)
            call.number = number
            call.setAdditionalHeaders(callHeader)

            registerCall(call)
            callback.callRegistered(call)
        } catch (e: Exception) {
            // The native call object is released on failure, and the flag is cleared so the next
            // request is placed directly.
            call.delete()
            e.printStackTrace()
            isCurrentActiveQueueCall = false
            callback.callError()
        }

        return false
    }

    /**
     * Registers the call, copies its SIP headers, answers with Ringing and passes the call to
     * observers; any exception is only printed, so observers may not be told.
     */
    fun onIncomingCall(incomingCall: TFCall, prm: OnIncomingCallParam) {
        try {
            registerThreadIfNecessary()

            log.doLogFormatted(Level.DEBUG, "Incoming call $incomingCall", null)

            incomingCall.refreshInfos()
            incomingCall.isIncoming = true

            registerCall(incomingCall)
            incomingCall.setAdditionalHeaders(TFSIPHeaderFactory.getCallHeaderFromCallParam(prm))
            incomingCall.answerWithStatus(CallStatus.Ringing)
            setChanged()
            log.doLogFormatted(Level.DEBUG, "informing  ${countObservers()} observers", null)
            notifyObservers(incomingCall) // TFTODO: check if that gives a problem with multiaccount. when two or more are registered
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Success needs both a positive expiration and exactly code 200: a 202 logs "Registration
     * successful" yet still produces an Error, and every de-registration (expiration 0) produces
     * one too. Observers receive null on success and the Error otherwise.
     */
    internal fun onRegState(prm: OnRegStateParam) {
        log.doLogFormatted(Level.DEBUG, "Notify reg state ${prm.reason}", null)

        var registrationMessage = ""
        registrationMessage += if (prm.expiration == 0L) "De-registration" else "Registration"
        registrationMessage += if (prm.code.swigValue() / 100 == 2) " successful" else " failed: " + prm.reason
        log.doLogFormatted(Level.DEBUG, registrationMessage, null)

        var success = false
        if (prm.expiration > 0 && prm.code.swigValue() == 200) {
            success = true
        }

        // check if registration succeeded
        var errorType: Error? = null
        if(!success){
            errorType = Error(
                prm.status,
                "SIP Registration failed",
                prm.reason,
                TFSIPUserAgent::class.java.simpleName,
                0
            )
        }else{
            // Only a successful registration starts the auto-unregister timer.
            unregisterIfNecessaryAfterTimeout()
        }

        // Observable only delivers notifications after setChanged.
        setChanged()
        notifyObservers(errorType)
    }

    /**
     * Notification when call's state has changed.
     * Notify Observers the updated TFCall.
     * @param tfCall The call notifications.
     */
    fun onCallState(tfCall: TFCall){
        setChanged()

        try {
            val ci = tfCall.info
            log.doLogFormatted(Level.DEBUG, "call id " + ci.callIdString, null)

            val callState: pjsip_inv_state = ci.state

            tfCall.setInviteStateWithPJState(callState)

            // A disconnected call is removed from the map and from the default account, and all
            // accounts are then unregistered, so each ended call also drops registration.
            if (tfCall.inviteState == CallInviteState.Disconnected) {
                log.doLogFormatted(Level.DEBUG, "CallInviteState.Disconnected for call $tfCall", null)
                unregisterCall(tfCall)
                getDefaultAccount()?.removeCall(tfCall.getId())

                tfCall.markCallEnded()
                unregisterAllAccounts()
            }

            // The notify sits inside the try, so if reading the call info throws, observers hear
            // nothing although setChanged was already called.
            notifyObservers(tfCall)

        } catch (e: Exception) {
            log.doLogFormatted(Level.ERROR, "Call state not handled for call $tfCall", e)
        }
    }

    /**
     * If the queued Runnable calls makeCallToNumber while a call is still active, the new entry
     * goes to the tail, so removeAt(0) still removes the one that ran.
     */
    fun runNextCallInQueue(){
        if(callQueue.size > 0){
            callQueue[0].run()
            callQueue.removeAt(0)
        }
    }

    /**
     * Goes through the companion `instance` getter, which takes the semaphore, and sends a single
     * "ip:port" server.
     */
    fun updateStunSettings(stunConfig: StunConfig) {
        instance.apply {
            val servers = StringVector(1)
            servers.add(stunConfig.ip + ":" + stunConfig.port)
            try {
                endPoint.natUpdateStunServers(servers, true)
            } catch (e: Exception) {
                log.doLogFormatted(Level.ERROR, "Cannot update STUN settings: ${e.message}", null)
            }
        }
    }

    /**
     * Only swaps the stored cfg of the account with the matching UUID; nothing is sent to pjsua2
     * here.
     */
    fun updateAccountConfig(accConfig: TFAccountConfig) {
        accounts.forEach{ acc ->
            if(acc.cfg.accountUuid == accConfig.accountUuid){
                acc.cfg = accConfig
            }
        }
    }

    /**
     * Each override keeps the base behaviour and adds a debug log line.
     */
    class InternalEndpoint : Endpoint() {
        override fun onSelectAccount(prm: OnSelectAccountParam) {
            super.onSelectAccount(prm)
            log.doLogFormatted(Level.DEBUG, "onSelectAccount: ${prm.rdata.wholeMsg}", null)
        }

        override fun onNatCheckStunServersComplete(prm: OnNatCheckStunServersCompleteParam) {
            super.onNatCheckStunServersComplete(prm)
            log.doLogFormatted(
                Level.DEBUG,
                "onNatCheckStunServersComplete: ${prm.addr} -> ${prm.name} -> ${prm.status}",
                null
            )
        }

        override fun onNatDetectionComplete(prm: OnNatDetectionCompleteParam) {
            super.onNatDetectionComplete(prm)
            log.doLogFormatted(
                Level.DEBUG,
                "onNatDetectionComplete: ${prm.natTypeName} -> ${prm.reason} -> ${prm.status}",
                null
            )
        }

        override fun onTransportState(prm: OnTransportStateParam) {
            super.onTransportState(prm)
            log.doLogFormatted(Level.DEBUG, "onTransportState: ${prm.state}", null)
        }
    }

    companion object {

        /**
         * Delay after a successful registration before accounts are unregistered when there are no
         * calls.
         */
        private const val REGISTRATION_LIFETIME_IN_MS = 3000

        private var instanceAgent: TFSIPUserAgent? = null

        /**
         * Kept in the companion so a new timer can cancel the previous one.
         */
        private var unregisterTimerJob: Job? = null

        private val log = TKMApp.logger.getLoggerKt(TFSIPUserAgent::class.java)

        /**
         * One permit with fair ordering guards the lazy creation in the `instance` getter.
         */
        private val semaphore = Semaphore(1, true)

        private var userAgentOptions = SipUserAgentOptions()

        /**
         * These defaults are passed to every new outgoing TFCall and used when unmuting.
         */
        var tx = 4.5f// only if necessary. Callers should change it outside.
        var rx = 2.6f // only if necessary. Callers should change it outside.

        /**
         * Also true when endpoint setup in init threw, since the flag is set after the catch.
         */
        fun isInitialized(): Boolean {
            val agent = instanceAgent
            return agent != null && agent.isInitialized
        }

        fun init(context: Context, userAgentOptions: SipUserAgentOptions): TFSIPUserAgent {
            this.userAgentOptions = userAgentOptions
            return init(context)
        }

        /**
         * The order matters: the config is loaded and logging and media are set before libInit
         * reads epConfig, transports are created after libInit, and codec priorities are set after
         * libStart. A missing config file leaves port 0, so the transports get a port chosen by
         * the system.
         */
        private fun init(context: Context): TFSIPUserAgent {
            val agent = instance

            val accConfigPath: String = context.filesDir.absolutePath + "/" + agent.configName
            val cfgFile = File(accConfigPath)
            if(cfgFile.exists()){
                agent.loadConfig(accConfigPath)
            }else{
                agent.sipTpConfig.port = 0
            }

            val logConfig = agent.epConfig.logConfig
            logConfig.level = agent.pjLogLevel.toLong()
            logConfig.consoleLevel = agent.pjLogLevel.toLong()


            agent.logWriter = TFLogWriter()
            logConfig.writer = agent.logWriter // TODO: release
            // Masks out the CR and NEWLINE decoration flags so lines reaching TFLogWriter carry no
            // line terminators.
            logConfig.decor =
                logConfig.decor and (pj_log_decoration.PJ_LOG_HAS_CR.swigValue() or pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()).inv().toLong()

            try {
                if (agent.epConfig.medConfig != null) {
                    agent.epConfig.medConfig.ecTailLen = userAgentOptions.ecTailLength
                    agent.epConfig.medConfig.clockRate = userAgentOptions.clockRate
                    agent.epConfig.medConfig.ecOptions = userAgentOptions.ecOptions
                }

                agent.endPoint.libCreate()
                agent.endPoint.libInit(agent.epConfig)

                agent.transportIdUDP = agent.endPoint.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
                    agent.sipTpConfig
                )

                agent.transportIdTCP = agent.endPoint.transportCreate(
                    pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
                    agent.sipTpConfig
                )

                agent.endPoint.libStart()

                // only PCMA gets priority, all other codecs are disabled
                val codecs = agent.endPoint.codecEnum()
                // The range is Long because the codec vector's size is Long; priority 255 ranks
                // PCMA first, and 0 disables a codec in pjsip.
                for (i in 0L..< codecs.size) {
                    val codecInfo = codecs.get(i.toInt())
                    val codecName = codecInfo?.codecId

                    if(codecName != null){
                        if(codecName == "PCMA/8000/1"){
                            agent.endPoint.codecSetPriority(codecName, 255.toShort())
                            codecInfo.priority = 255.toShort() // TODO check
                        }else{
                            agent.endPoint.codecSetPriority(codecName, 0.toShort())
                            codecInfo.priority = 0.toShort() // TODO check
                        }

                        log.doLogFormatted(
                            Level.INFO,
                            "Endpoint Codec: ${codecInfo.codecId}  | ${codecInfo.desc} | ${codecInfo.priority}",
                            null
                        )
                    }


                }

                log.doLogFormatted(Level.DEBUG, "END POINT LIB Started", null)

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // Set even when endpoint setup threw, since the catch only prints.
            agent.isInitialized = true
            return agent
        }  // init

        /**
         * pjlib requires threads it did not create to be registered under a name before they call
         * into it; a registration failure is rethrown as RuntimeException.
         */
        fun registerThreadIfNecessary() {
            val agent = instance
            if(!agent.endPoint.libIsThreadRegistered()) {
                try {
                    agent.endPoint.libRegisterThread("ipjsua")
                } catch (ex: Exception) {
                    throw  RuntimeException(ex)
                }
            }
        }

        /**
         * Creates the agent on the first call only; with trace logging enabled, the creating
         * thread's stack is logged to show who triggered it.
         */
        val instance: TFSIPUserAgent
            get() {
                try {
                    semaphore.acquire()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                if (instanceAgent == null) {
                    instanceAgent = TFSIPUserAgent()

                    if(log.isTraceEnabled) {
                        val t = Thread.currentThread()
                        for (el in t.stackTrace) {
                            log.trace("${el.fileName}, ${el.className}, ${el.methodName}, ${el.lineNumber}")
                        }
                    }
                    log.doLogFormatted(Level.DEBUG, "settings instance: $instanceAgent", null)
                }
                semaphore.release()
                return instanceAgent ?: throw IllegalStateException("No TFSIPUserAgent instance")
            }

        /**
         * Only removes the accounts; the endpoint and the instance stay alive.
         */
        fun logout() {
            instanceAgent?.removeAllSIPAccounts()
        }
    }
}
