/*
 * Coordinates login, configuration, door and image requests, video streams and the SIP call
 * lifecycle, sitting between UI callers, InHomeNetManager requests and the TFSIPUserAgent.
 * Credentials, login flags, permission flags and the saved configuration live in
 * SharedPreferences, while the current configuration is held in memory and reloaded from
 * preferences whenever it is invalid. A login runs loginUser, then, after a short delay,
 * loadConfiguration and the Firebase token upload; ensureReachability then registers the SIP
 * account from that configuration and subscribes this manager to the user agent. The agent's
 * update callbacks drive call handling: outgoing-call timeouts, incoming-call notification or
 * screen launch, starting and stopping video streams, and notification cleanup, with update and
 * clearNotifications sharing the instance lock. Many request errors publish null to
 * GlobalRepo.serverUrl.
 */
package de.cytevex.tkm.webservice

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.iid.FirebaseInstanceId

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.model.DoorInfo
import de.cytevex.tkm.model.InHomeCall
import de.cytevex.tkm.model.InHomeConfiguration
import de.cytevex.tkm.model.InHomeImage
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.model.TKMStatusCode
import de.cytevex.tkm.model.Version
import de.cytevex.tkm.model.video.VideoStream
import de.cytevex.tkm.model.video.VideoStreamType
import de.cytevex.tkm.notification.NotificationAssistant
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.ErrorManager
import de.cytevex.tkm.util.Foreground
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ServiceConnectionManager
import de.cytevex.tkm.util.TKMConstants
import de.jalnotia.sipuseragent.CallInviteState
import de.jalnotia.sipuseragent.CallStatus
import de.jalnotia.sipuseragent.TFCall
import de.jalnotia.sipuseragent.TFSIPHeaderFactory
import de.jalnotia.sipuseragent.TFSIPUserAgent
import de.tw.kotlinutils.boolean
import de.tw.kotlinutils.string

import java.io.IOException
import java.util.Observable
import java.util.Observer
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Level

/**
 * Receives call-state changes as an Observer once ensureReachability adds it to TFSIPUserAgent;
 * callers elsewhere reach the shared object through the companion's instance.
 */
class InHomeDataManager : Observable(), Observer {
    private val log = TKMApp.logger.getLoggerKt(this.javaClass)

    // a new configuration keeps the local configuration of the replaced one
    private var globalConfiguration: InHomeConfiguration = InHomeConfiguration()
        set(configuration) {
            val liveConfig = field.localConfiguration
            field = configuration
            field.localConfiguration = liveConfig
        }

    /**
     * Lazy, so the application context is only needed on first preference access.
     */
    private val prefs: SharedPreferences by lazy {
        TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
    }

    private val netManager: InHomeNetManager by lazy {
        InHomeNetManager()
    }

    /**
     * Read and written through preference delegates under the SIP keys, with null as the default
     * when nothing is stored.
     */
    var password: String? by prefs.string(null, TKMConstants.kPrefSIPPassword)
    var username: String? by prefs.string(null, TKMConstants.kPrefSIPUsername)
    private val isAutoLoginEnabled: Boolean by prefs.boolean(
        true,
        TKMConstants.kPrefAutoLogin
    )

    /**
     * Runtime-only login flag: set on a successful login, cleared by prepareForLogout, and used
     * both by isUserValidated and to stop a second login.
     */
    var isUserLoggedInAtRuntime = false

    /**
     * Holds the outgoing-call timeout job started in the Calling state; a new job replaces and
     * cancels the old one.
     */
    private var timeoutHandler: Job? = null
    /**
     * Notification ids, where 0 means none pending; the storey slot holds an id waiting for its
     * delayed cancellation.
     */
    private var pendingNotificationId = 0
    private var pendingNotificationIdStoreyCall = 0

    /**
     * Stops a second video stream request while one is in flight; both callback branches reset it.
     */
    private var requestingVideoStream = false

    /**
     * True only with a non-blank password plus either a persisted login with auto-login on or a
     * login during this run. Example: password set, persisted login true, auto-login off, no
     * runtime login gives false.
     */
    fun isUserValidated(): Boolean {
        return (
                !password.isNullOrBlank()
                        && ((userLoggedInPersistent() && isAutoLoginEnabled) || isUserLoggedInAtRuntime))
    }

    /**
     * Any exception from answering is printed and swallowed, so the caller is not told of the
     * failure.
     */
    fun answerCall(call: InHomeCall, callStatus: CallStatus) {
        try {
            call.callForDataManager().answerWithStatus(callStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toggles the agent-wide mute state rather than a per-call one and reports the resulting
     * state. A null call returns without invoking the callback.
     */
    fun muteCall(call: InHomeCall?, ownBlock: IServiceCallback<Boolean>?) {
        if (call == null)
            return

        val userAgent = TFSIPUserAgent.instance

        userAgent.muteCall(call.callForDataManager(), !userAgent.isMute)
        ownBlock?.onSuccess(ResponseObject(userAgent.isMute))
    }

    /**
     * Without a validated user and with auto-login on, this logs in and then calls itself again.
     * After a successful login the runtime flag is set, so the retry passes isUserValidated when a
     * password exists, and any further login attempt returns at once.
     */
    fun ensureReachabilityIfNeededAndWanted() {
        if (isUserValidated()) {
            log.doLogFormatted(Level.DEBUG, "user is valid", null)
            ensureReachability()
        } else if (isAutoLoginEnabled) {
            log.doLogFormatted(Level.DEBUG, "no valid user, starting login from background", null)
            instance.callServiceLogin(object : IServiceCallback<String> {
                override fun onSuccess(response: ResponseObject<String>) {
                    instance.ensureReachabilityIfNeededAndWanted()
                }

                override fun onError(response: ResponseObject<String>): Boolean {
                    return false
                }
            })
        }
    }

    /**
     * Each permission gets its own boolean key, built from a fixed prefix plus the permission
     * name.
     */
    fun setPermissionWasAsked(permission: String, wasAsked: Boolean) {
        var saveWasAsked by prefs.boolean(false, "de.tkmsg.permission." + permission)
        saveWasAsked = wasAsked
    }

    fun getPermissionWasAsked(permission: String): Boolean {
        // Reads false for any permission never stored.
        val wasAsked by prefs.boolean(false, "de.tkmsg.permission." + permission)
        return wasAsked
    }

    /**
     * Written with apply(), so the write to disk is asynchronous.
     */
    fun setUserLoggedInPersistent(loggedIn: Boolean) {
        prefs.edit().putBoolean(TKMConstants.kPrefUserLoggedIn, loggedIn).apply()
    }

    /**
     * Returns an empty configuration when nothing is saved, when Jackson returns null, or when
     * parsing throws an IOException, which Jackson's processing exceptions extend.
     */
    private fun loadSavedConfig(): InHomeConfiguration {
        return try {
            val mapper = ObjectMapper()
            val jsonString = prefs.getString(TKMConstants.kPrefSIPConfiguration, null)
                ?: return InHomeConfiguration()

            mapper.readValue<InHomeConfiguration>(
                jsonString,
                mapper.typeFactory.constructType(InHomeConfiguration::class.java)
            ) ?: InHomeConfiguration()
        } catch (e: IOException) {
            log.doLogFormatted(
                Level.ERROR,
                "Cannot read saved globalConfiguration, returning empty Configuration + ${e.message}",
                null
            )
            InHomeConfiguration()
        }
    }

    /**
     * Reloads from preferences only while the in-memory configuration is invalid; the assignment
     * goes through the setter, so the local configuration survives. If the saved one is invalid as
     * well, every call reads preferences again.
     */
    fun getConfiguration(): InHomeConfiguration {
        if (!globalConfiguration.isValid) {
            globalConfiguration = loadSavedConfig()
        }
        return globalConfiguration
    }

    fun setConfiguration(configuration: InHomeConfiguration) {
        globalConfiguration = configuration
    }

    /**
     * Public logins never force.
     */
    fun callServiceLogin(callback: IServiceCallback<String>) {
        callServiceLogin(callback, false)
    }

    /**
     * Clears the password and removes the saved configuration, since putString with null removes
     * the key, then logs out of SIP. The username and the in-memory configuration are kept.
     */
    private fun resetUserDataAndLogout() {
        password = null
        prefs.edit().putString(TKMConstants.kPrefSIPConfiguration, null).apply()
        TFSIPUserAgent.logout()
    }

    /**
     * Configuration polling stops on both success and error.
     */
    private fun callServiceLogout() {
        log.doLogFormatted(Level.DEBUG, "callServiceLogout", null)
        netManager.logoutUser(object : IServiceCallback<Int> {
            override fun onSuccess(response: ResponseObject<Int>) {
                InHomeConfiguration.configurationCheck.stopPolling()
            }

            override fun onError(response: ResponseObject<Int>): Boolean {
                InHomeConfiguration.configurationCheck.stopPolling()
                return true
            }
        })
    }

    /**
     * Serves the door list from the cache when it has entries, otherwise fetches and caches it. An
     * empty cache counts as a miss, and a null result is cached as an empty list. Without a
     * callback, errors return false.
     */
    private fun loadDoorList(ownBlock: IServiceCallback<List<DoorInfo>>?) {
        log.doLogFormatted(Level.DEBUG, "loadDoorList", null)
        if (CacheAssistant.getDoorList().isNullOrEmpty()) {
            log.doLogFormatted(Level.DEBUG, "loadDoorList is not cached, load it", null)
            netManager.requestDoorList(object : IServiceCallback<List<DoorInfo>> {
                override fun onSuccess(response: ResponseObject<List<DoorInfo>>) {
                    CacheAssistant.cacheDoorList(response.resultObject ?: listOf())
                    ownBlock?.onSuccess(response)
                }

                override fun onError(response: ResponseObject<List<DoorInfo>>): Boolean {
                    return ownBlock != null && ownBlock.onError(response)
                }
            })
        } else {
            log.doLogFormatted(Level.DEBUG, "loadDoorList from cache", null)
            val response = ResponseObject<List<DoorInfo>>()
            response.resultObject = CacheAssistant.getDoorList()
            ownBlock?.onSuccess(response)
        }
    }

    /**
     * Fetches the image as a Base64 string, decodes it to bytes and then to a Bitmap.
     * BitmapFactory returns null for undecodable bytes, so the callback can receive a null bitmap.
     */
    fun loadImage(imageMetaData: InHomeImage, ownBlock: IServiceCallback<Bitmap>) {
        netManager.requestImage(imageMetaData, object : IServiceCallback<String> {
            override fun onSuccess(response: ResponseObject<String>) {
                val decodedBytes: ByteArray = Base64.decode(response.resultObject, Base64.DEFAULT)


                val options = BitmapFactory.Options()
                val bitmap =
                    BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)

                ownBlock.onSuccess(ResponseObject(bitmap))
            }

            override fun onError(response: ResponseObject<String>): Boolean {
                // The error is copied into a Bitmap-typed response because the callback types
                // differ.
                val responseBitmap = ResponseObject<Bitmap>()
                responseBitmap.error = response.error

                return ownBlock.onError(responseBitmap)
            }
        })
    }

    fun deleteImage(picture: InHomeImage, callBack: IServiceCallback<Int>) {
        netManager.deleteImage(picture, callBack)
    }

    fun loadServerVersion(ownBlock: IServiceCallback<Version>) {
        netManager.requestServerVersion(ownBlock)
    }

    /**
     * Requests a stream only once per call: nothing happens while a request is pending or when the
     * call already has a stream. update calls this on every state change of an unfinished call, so
     * a call skipped now is tried again later.
     */
    private fun startVideoStream(call: TFCall) {
        log.doLogFormatted(
            Level.DEBUG,
            "startVideoStream: " + requestingVideoStream + ", have stream: " + call.videoStream,
            null
        )
        if (requestingVideoStream || call.videoStream != null) {
            return
        }
        // A null number skips the request without a log entry; an empty number is logged as an
        // error.
        call.number?.let { number ->
            if (number.isEmpty()) {
                log.doLogFormatted(Level.ERROR, "TFCall number must not be null or empty", null)
                return
            }

            // Proceeds for incoming calls, confirmed calls, or calls with connect time. An
            // outgoing call in Calling or Early waits for a later update.
            if (!(call.inviteState == CallInviteState.Confirmed
                        || call.connectDuration > 0
                        || call.isIncoming)
            ) {
                log.doLogFormatted(Level.DEBUG, "startVideoStream: outgoing call not yet confirmed", null)
                return
            }

            requestingVideoStream = true
            netManager.requestVideoStreamForCamera(
                number,
                0,
                object : IServiceCallback<String> {
                    override fun onSuccess(response: ResponseObject<String>) {
                        // On success the stream name becomes an IMAGE_PULL stream on the call, the
                        // call is republished to the UI and the number is stored as the last door.
                        // A null name only clears the pending flag.
                        val videoStreamName = response.resultObject
                        requestingVideoStream = false
                        if (videoStreamName != null) {
                            val stream = VideoStream(
                                videoStreamName,
                                VideoStreamType.IMAGE_PULL
                            )
                            call.videoStream = stream
                            GlobalRepo.activeUiCall.postValue(InHomeCall(call))
                            prefs.edit().putString(TKMConstants.kPrefLastDoor, call.number)
                                .apply()
                        }
                    }

                    override fun onError(response: ResponseObject<String>): Boolean {
                        // RPC_ECANTEXECUTE republishes the call without a stream; any other error
                        // clears the server URL.
                        if (response.error.statusCode == TKMStatusCode.RPC_ECANTEXECUTE) {
                            GlobalRepo.activeUiCall.postValue(InHomeCall(call))
                        } else {
                            log.doLogFormatted(Level.ERROR, "Error requesting video stream", null)
                            GlobalRepo.serverUrl.postValue(null)
                        }
                        requestingVideoStream = false
                        return true
                    }
                }, true
            )
        }
    }

    /**
     * A null number does nothing. The number is passed as both of the request's first two
     * arguments.
     */
    private fun stopVideoStream(number: String?) {
        number?.let {
            val doorList = CacheAssistant.getDoorList()
            // The stop request is skipped only for a matching number whose entry has no video.
            // Numbers missing from the list are always stopped.
            for ((doorNumber, _, _, hasVideo) in doorList) {
                if (doorNumber == number && !hasVideo) {
                    return
                }
            }

            netManager.stopVideoStream(number, number, object : IServiceCallback<Boolean> {
                override fun onSuccess(response: ResponseObject<Boolean>) {

                }

                override fun onError(response: ResponseObject<Boolean>): Boolean {
                    GlobalRepo.serverUrl.postValue(null)
                    return true
                }
            })
        }

    }

    /**
     * Calls to a video source are placed exactly like door calls.
     */
    fun makeCallToVideoSource(source: DoorInfo, callback: TFSIPUserAgent.ICallActionsCallback?) {
        makeCallToDoor(source, callback)
    }

    fun loadContactList(ownBlock: IServiceCallback<List<DoorInfo>>) {
        loadDoorList(ownBlock)
    }

    /**
     * When the UI shows a call, the source's stream is stopped if the source has video and the
     * shown call is declined before dialing. Decline failures are printed only.
     */
    private fun makeCallToDoor(source: DoorInfo, callback: TFSIPUserAgent.ICallActionsCallback?) {
        val uiShownCall = GlobalRepo.activeUiCall.getValue()
        uiShownCall?.let {
            if (source.hasVideo) {
                stopVideoStream(source.number)
            }
            try {
                uiShownCall.callForDataManager().answerWithStatus(CallStatus.DECLINE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A source without a number places no call. The call is sent as an audio door call using
        // the current configuration.
        source.number?.let {
            ServiceConnectionManager.instance.makeCallToNumber(
                it,
                TFSIPHeaderFactory.headerWithMediaTypeAndCallType(
                    TFCall.MediaType.Audio,
                    TFCall.CallType.DoorCall
                ),
                getConfiguration(),
                object : TFSIPUserAgent.ICallActionsCallback {
                    // Only registration is forwarded; a call error is not passed on to the
                    // caller's callback.
                    override fun callRegistered(call: TFCall) {
                        callback?.callRegistered(call)
                    }

                    override fun callError() {
                        log.doLogFormatted(Level.ERROR, "Connection to server not possible", null)
                        // setValue, not postValue, so this requires running on the main thread.
                        GlobalRepo.serverUrl.setValue(null)
                    }
                })
        }
    }

    fun switchLight(callBack: IServiceCallback<Int>) {
        netManager.switchLight(callBack)
    }

    fun loadImageList(ownBlock: IServiceCallback<List<InHomeImage>>) {
        netManager.requestImageList(object : IServiceCallback<List<InHomeImage>> {
            override fun onSuccess(response: ResponseObject<List<InHomeImage>>) {
                ownBlock.onSuccess(response)
            }

            override fun onError(response: ResponseObject<List<InHomeImage>>): Boolean {
                return ownBlock.onError(response)
            }
        })
    }

    /**
     * Initializes only once; ensureReachability, by contrast, calls init unconditionally.
     */
    fun initializeAllServiceInstances() {
        if (!ServiceConnectionManager.isInitialized) {
            log.doLogFormatted(Level.DEBUG, "initializing service connection manager", null)
            ServiceConnectionManager.init()
        }
    }

    /**
     * Either registers a fresh SIP account, fetches a missing configuration, or re-registers an
     * existing default account that has dropped registration.
     */
    private fun ensureReachability() {
        log.doLogFormatted(Level.DEBUG, "ensureReachability()", null)

        ServiceConnectionManager.init()

        val defaultAccount = TFSIPUserAgent.instance.getDefaultAccount()

        // A new account is registered only when both service and SIP agent are initialized and no
        // default account exists; this manager is added as observer of the agent at that point.
        if (ServiceConnectionManager.isInitialized && TFSIPUserAgent.isInitialized() && defaultAccount == null) {
            TFSIPUserAgent.instance.addObserver(this)
            val config = getConfiguration()
            if (config.isValid && config.hasServiceUrl()) {
                log.doLogFormatted(Level.DEBUG, "ensureReachability(register account)", null)
                ServiceConnectionManager.instance.registerAccount(null, config)
            } else {
                log.doLogFormatted(Level.DEBUG, "ensureReachability(globalConfiguration null)", null)

                // The fetched configuration is only stored here; registration happens on a later
                // ensureReachability call.
                instance.loadConfiguration(object : IServiceCallback<InHomeConfiguration> {
                    override fun onSuccess(response: ResponseObject<InHomeConfiguration>) {

                    }

                    override fun onError(response: ResponseObject<InHomeConfiguration>): Boolean {
                        return false
                    }
                })
            }
        } else {
            // Reaching this with no default account means one of the two components is not
            // initialized.
            if (defaultAccount == null) {
                log.doLogFormatted(Level.DEBUG, "ensureReachability(sip not initialized)", null)
            } else {
                log.doLogFormatted(Level.DEBUG, "ensureReachability(default account exists)", null)
                if (!defaultAccount.isRegistered) {
                    log.doLogFormatted(
                        Level.DEBUG,
                        "ensureReachability(account not registered, do register)",
                        null
                    )
                    try {
                        // Registration failures are logged and otherwise ignored.
                        defaultAccount.setRegistration(true)
                    } catch (e1: Exception) {
                        log.doLogFormatted(Level.ERROR, " " + e1.message + " ", null)
                    }
                } else {
                    log.doLogFormatted(
                        Level.DEBUG,
                        "ensureReachability(everything ok, account already registered)",
                        null
                    )
                }
            }
        }
    }

    /**
     * Asynchronous: the token is sent only when Firebase reports success; failures are not
     * handled.
     */
    fun setFirebaseToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
            val token = it.token
            setPushNotificationToken(token)
        }
    }

    /**
     * Success is only logged; an error also clears the server URL.
     */
    fun openDoor(doorNumber: String) {
        netManager.openDoor(doorNumber, object : IServiceCallback<String> {
            override fun onSuccess(response: ResponseObject<String>) {
                log.doLogFormatted(Level.INFO, "open door success for door with number $doorNumber", null)
            }

            override fun onError(response: ResponseObject<String>): Boolean {
                log.doLogFormatted(Level.INFO, "open door error for door with number $doorNumber", null)
                GlobalRepo.serverUrl.postValue(null)
                return true
            }
        })
    }

    /**
     * Without a callback, errors return false.
     */
    fun pingRpc(rpcUrl: String, timeout: Double, ownBlock: IServiceCallback<String>?) {
        netManager.pingRpc(rpcUrl, timeout, object : IServiceCallback<String> {
            override fun onSuccess(response: ResponseObject<String>) {
                ownBlock?.onSuccess(response)
            }

            override fun onError(response: ResponseObject<String>): Boolean {
                return ownBlock?.onError(response) ?: false
            }
        })
    }

    /**
     * The token is sent only when the configuration has a non-blank endpointUuid and the token is
     * non-blank. getConfiguration may reload the saved configuration first.
     */
    fun setPushNotificationToken(pushToken: String) {
        log.doLogFormatted(Level.DEBUG, "send the push token", null)

        val config = getConfiguration()
        val guid: String = config.endpointUuid

        if (guid.isBlank() || pushToken.isBlank())
            return

        netManager.setPushNotificationToken(pushToken, guid, object : IServiceCallback<Int> {
            override fun onSuccess(response: ResponseObject<Int>) {
                log.doLogFormatted(Level.DEBUG, "Push token set", null)
            }

            override fun onError(response: ResponseObject<Int>): Boolean {

                return false
            }
        })
    }

    /**
     * Order matters: the "-" token is sent while the configuration is still available, both login
     * flags are cleared, the service logout is requested, and only then are the password and saved
     * configuration wiped.
     */
    fun prepareForLogout() {
        CacheAssistant.instance.emptyCache()
        setPushNotificationToken("-")
        setUserLoggedInPersistent(false)
        isUserLoggedInAtRuntime = false
        callServiceLogout()
        resetUserDataAndLogout()
    }

    private fun userLoggedInPersistent(): Boolean {
        return prefs.getBoolean(TKMConstants.kPrefUserLoggedIn, false)
    }

    /**
     * A success without a result throws IllegalStateException instead of reporting an error. The
     * current local configuration is copied in before saving so the stored JSON includes it; a
     * save failure is logged but the configuration is still adopted. The caller gets the original
     * response.
     */
    fun loadConfiguration(call: IServiceCallback<InHomeConfiguration>?) {
        netManager.requestConfig(object : IServiceCallback<InHomeConfiguration> {
            override fun onSuccess(response: ResponseObject<InHomeConfiguration>) {
                val config: InHomeConfiguration =
                    response.resultObject ?: throw IllegalStateException("Configuration loading failed")

                try {
                    config.localConfiguration = globalConfiguration.localConfiguration
                    config.saveInPreferences()
                    log.doLogFormatted(Level.DEBUG, "Configuration saved in preferences", null)
                } catch (e: Exception) {
                    log.doLogFormatted(Level.ERROR, e.message.toString(), null)
                }

                globalConfiguration = config


                call?.onSuccess(response)
            }

            override fun onError(response: ResponseObject<InHomeConfiguration>): Boolean {
                return call != null && call.onError(response)
            }
        })
    }

    /**
     * The runtime flag is set as soon as login succeeds, before the configuration arrives, so a
     * login started during that window returns immediately. The caller's success callback receives
     * the login response, and only after the configuration loaded and the Firebase token was
     * requested.
     */
    private fun callServiceLogin(callback: IServiceCallback<String>?, forceLogin: Boolean) {
        /**
         *  prevent multiple logins
         */
        if (isUserLoggedInAtRuntime) {
            return
        }

        netManager.loginUser(username, password, object : IServiceCallback<String> {
            override fun onSuccess(loginObj: ResponseObject<String>) {
                isUserLoggedInAtRuntime = true

                InHomeConfiguration.configurationCheck.poll()
                // Waits 200 ms on the main thread before requesting the configuration.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(200)

                    loadConfiguration(object : IServiceCallback<InHomeConfiguration> {
                        override fun onSuccess(configObject: ResponseObject<InHomeConfiguration>) {
                            log.doLogFormatted(Level.DEBUG, "loadConfiguration == SUCCESS", null)
                            setFirebaseToken()
                            callback?.onSuccess(loginObj)
                        }

                        override fun onError(response: ResponseObject<InHomeConfiguration>): Boolean {
                            val error = ResponseObject<String>()
                            error.error = response.error
                            return callback != null && callback.onError(error)
                        }
                    })
                }
            }

            override fun onError(loginObj: ResponseObject<String>): Boolean {
                // RPC_SOK is ignored, an account already in use is published for the UI, and other
                // errors are marked external and handed to ErrorManager with the callback
                // attached. The return value is always true.
                when (loginObj.error.statusCode) {
                    TKMStatusCode.RPC_SOK -> {
                    }
                    TKMStatusCode.RPC_ACC_IN_USE ->
                        GlobalRepo.userAlreadyInUse.postValue(true)
                    else -> {
                        loginObj.error.errorType = de.cytevex.tkm.model.Error.ErrorType.EXTERNAL
                        loginObj.error.serviceCallback = callback
                        ErrorManager.onError(loginObj.error)
                    }
                }
                return true
            }
        }, forceLogin)
    }

    companion object {
        /**
         * Resolved from ManagerFactory on every access.
         */
        val instance: InHomeDataManager
            get() {
                return ManagerFactory.sharedDataManager
            }
    }

    /**
     * Synchronized with clearNotifications because both touch the notification ids. Ignores any
     * observable other than the SIP agent and any payload that isn't a TFCall. The call type is
     * recomputed from the headers and the call is republished to the UI on every update, before
     * the state is handled.
     */
    @Synchronized
    override fun update(observable: Observable, data: Any?) {
        log.doLogFormatted(Level.DEBUG, "InHomeDataManager - update", null)

        if (observable !is TFSIPUserAgent)
            return

        val call: TFCall = (data as? TFCall?) ?: return

        val status = call.inviteState
        log.doLogFormatted(Level.DEBUG, "InHomeDataManager - update: status: $status", null)
        call.callType = TFSIPHeaderFactory.getCallType(call.getAdditionalHeaders())
        GlobalRepo.activeUiCall.postValue(InHomeCall(call))

        when (status) {
            CallInviteState.Calling -> {
                // Only one timer runs: an earlier one is cancelled before the new job starts.
                // TKMConstants.CALL_TIMEOUT is scaled to milliseconds, so 7.5 becomes 7500. A
                // cancelled delay exits the job without declining.
                timeoutHandler?.cancel()
                timeoutHandler = null
                // An outgoing call still in Calling after CALL_TIMEOUT (7.5 s) is declined. The
                // Confirmed and Early states cancel this job; Disconnected cancels it only when
                // activePjsua is unset.
                timeoutHandler = GlobalScope.launch {
                    try {
                        delay((TKMConstants.CALL_TIMEOUT * 1000).toLong())
                    } catch (e: CancellationException) {
                        return@launch
                    }

                    try {
                        // DECLINE only hangs up a call marked active, which a call still in
                        // Calling is not yet.
                        call.activePjsua = true
                        call.answerWithStatus(CallStatus.DECLINE)
                    } catch (e: Exception) {
                        log.doLogFormatted(Level.ERROR, "Declining the unanswered call failed", e)
                    }
                }
                log.doLogFormatted(Level.DEBUG, "Calling: call timeout started!", null)
            }

            // Once confirmed, the call is no longer declined by the timer.
            CallInviteState.Confirmed -> {
                log.doLogFormatted(Level.DEBUG, "Call confirmed: stopping timeout", null)

                timeoutHandler?.cancel()
                timeoutHandler = null
            }

            CallInviteState.Early -> {
                // Only door and standard calls are stored as the last called number, using the
                // same preference file as prefs.
                if (call.callType == TFCall.CallType.DoorCall || call.callType == TFCall.CallType.Standard) {
                    TKMApp.appContext
                        .getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
                        .edit()
                        .putString(TKMConstants.kPrefLastCalledNumber, call.number)
                        .apply()
                }

                val isIncoming = call.isIncoming

                timeoutHandler?.cancel()
                timeoutHandler = null

                // Marked active after the timer is cancelled, so a later DECLINE can hang this
                // call up.
                call.activePjsua = true

                if (isIncoming) {

                    // in background show a notification, otherwise open the call screen directly
                    val callIntent = ControlActivity.getIncomingCallIntent(
                        call.number,
                        call.name,
                        CallControlFragment.CALL_SUB_ACTION_NONE,
                        call.callType
                    )

                    // In the background the notification id is kept so a disconnect or
                    // clearNotifications can cancel it.
                    if (Foreground.get().isBackground()) {
                        pendingNotificationId = NotificationAssistant.showIncomingCallNotification(callIntent, call.callType)
                    } else {
                        TKMApp.appContext.startActivity(callIntent)
                    }
                }

            }

            // Stops the stream, frees the call queue and cleans up notifications. The timer is
            // cancelled here only for calls never marked active.
            CallInviteState.Disconnected -> {

                stopVideoStream(call.number)

                if (!call.activePjsua) {
                    log.doLogFormatted(Level.DEBUG, "Call disconnected: stopping timeout", null)
                    timeoutHandler?.cancel()
                    timeoutHandler = null
                }

                // The queue flag is cleared before the next queued call is started.
                TFSIPUserAgent.instance.isCurrentActiveQueueCall = false
                TFSIPUserAgent.instance.runNextCallInQueue()

                // Non-storey calls with a pending notification cancel it at once. Otherwise any
                // earlier storey id is cancelled and the current pending id moves into the storey
                // slot for cancellation after 25000 ms. Example: a storey call disconnecting with
                // pending id 5 leaves the slot at 5 and pending at 0, and id 5 is cancelled 25 s
                // later. A non-storey call with no pending id lands here too and just moves 0 into
                // the slot.
                if (pendingNotificationId != 0 && call.callType != TFCall.CallType.StoreyCall) {
                    NotificationAssistant.cancelPendingNotification(pendingNotificationId)
                    pendingNotificationId = 0
                } else {
                    if (pendingNotificationIdStoreyCall != 0) {
                        NotificationAssistant.cancelPendingNotification(pendingNotificationIdStoreyCall)
                    }

                    pendingNotificationIdStoreyCall = pendingNotificationId
                    pendingNotificationId = 0

                    GlobalScope.launch {
                        delay(25000)

                        // This reads the slot when the delay ends, not when it starts. If another
                        // disconnect replaced the id in the meantime, the newer id is the one
                        // cancelled here. The lock is update's and clearNotifications'.
                        synchronized(this@InHomeDataManager) {
                            if (pendingNotificationIdStoreyCall != 0) {
                                NotificationAssistant.cancelPendingNotification(pendingNotificationIdStoreyCall)
                            }
                            pendingNotificationIdStoreyCall = 0
                        }
                    }
                }

                log.doLogFormatted(Level.DEBUG, "Call is disconnected", null)
            }

            else -> {
            }
        }

        // Every unfinished call gets a stream attempt after the state handling; startVideoStream's
        // guards make repeated attempts harmless.
        if (!call.isCallFinished) {
            startVideoStream(call)
        }
    }

    /**
     * Cancels both pending notifications and resets both slots to 0, under the same lock as update
     * and the delayed storey cleanup.
     */
    @Synchronized
    fun clearNotifications() {
        if (pendingNotificationId != 0) {
            NotificationAssistant.cancelPendingNotification(pendingNotificationId)
            pendingNotificationId = 0
        }
        if (pendingNotificationIdStoreyCall != 0) {
            NotificationAssistant.cancelPendingNotification(pendingNotificationIdStoreyCall)
        }
        pendingNotificationId = 0
        pendingNotificationIdStoreyCall = 0
    }
}
