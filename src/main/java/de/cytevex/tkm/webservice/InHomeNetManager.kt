/*
 * Talks to a local server by JSON-RPC 2.0 over HTTP POST, using a lazily built Volley queue and a
 * host taken from the in-home configuration. Login is a chain run on a worker thread: an optional
 * blocking account-in-use check, a nonce request, then a Diffie-Hellman exchange whose shared
 * secret is kept in secretClientKey. After that, parameterWithParameter signs each call with
 * SHA-256 over a fresh client nonce, the key-sorted parameters and that secret. Most service calls
 * pass through runJsonRequest, which parses results with ResponseObject and, on a server error,
 * tries one re-login through handleErrorRpc before resending. user, passwort and secretClientKey
 * are mutable state shared by all these paths.
 */
package de.cytevex.tkm.webservice

import android.provider.Settings
import android.util.Base64
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.fasterxml.jackson.core.type.TypeReference
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.DoorInfo
import de.cytevex.tkm.model.Error
import de.cytevex.tkm.model.Error.ErrorType
import de.cytevex.tkm.model.InHomeConfiguration
import de.cytevex.tkm.model.InHomeImage
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.model.TKMStatusCode
import de.cytevex.tkm.model.Version
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.ErrorManager
import de.cytevex.tkm.util.IErrorManager
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.video.VideoUrlType
import de.tw.crypto.CryptoClient
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Date
import java.util.LinkedList
import java.util.Locale

import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.interfaces.DHPrivateKey
import javax.crypto.interfaces.DHPublicKey
import logging.Level.DEBUG
import logging.Level.ERROR
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IErrorManager; handleError below acts only on Error instances and may start a
 * re-login for them.
 */
internal class InHomeNetManager : IErrorManager{
    private val log = TKMApp.logger.getLoggerKt(javaClass)
    /**
     * Shared secret derived in requestSecret from the server's public key. It is written only
     * there, is part of every signature built by parameterWithParameter, and is the key
     * requestConfig decrypts the configuration password with.
     */
    private var secretClientKey: String? = null
    /**
     * Stored by a login attempt before its nonce request; when still null, parameterWithParameter
     * fills user and passwort from ManagerFactory.sharedDataManager.
     */
    private var user: String? = null
    private var passwort: String? = null


    /**
     * Created on first use with the application context, so no queue exists until the first
     * request is added.
     */
    private val mRequestQueue : RequestQueue by lazy { Volley.newRequestQueue(TKMApp.appContext) }
    private val mainService = ManagerFactory.sharedDataManager

    /**
     * Registers this instance with ErrorManager as soon as it is constructed, before any request
     * can be sent.
     */
    init {
        ErrorManager.instance.registerHandler(this, true)
    }

/**
 * web URL section
 */
    private val webServiceURL: String
        get(){
            val serverUrl = InHomeDataManager.instance.getConfiguration().localConfiguration.serverUrl
            if(serverUrl == null){
                log.doLogFormatted(DEBUG, "Server URL is null!", null)
                return ""
            }else{
                if(useRpcPort == -1) {
                    return "http://$serverUrl:${RPC_PORT}"
                }else{
                    return "http://$serverUrl:$useRpcPort"
                }
            }
        }

    /**
     * Used only by logoutUser: the error goes straight to ErrorManager, and no caller callback is
     * told about it.
     */
    private val defaultErrorListener = object: Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            log.doLogFormatted(DEBUG, "$error", null)
            ErrorManager.onError(error)
        }
    }

    companion object {
        private const val kKeyHwId = "hwId"

        private const val kParameterMachineID = "machineId"
        private const val kParameterNameHash = "hash"
        private const val kParameterNameUID = "uid"
        private const val kParameterNameVersion = "version"
        private const val kParameterNameUser = "user"
        private const val kParameterNameUserType = "uType"
        private const val kParameterNameClientType = "clientType"
        private const val kParameterNameCNonce = "cnonce"
        private const val kParameterNameRemoteNumber = "ruser"
        private const val kParameterKameraId = "id"
        private const val kParameterNonce = "nonce"
        private const val PARAM_PUSH_TOKEN = "pnToken"
        private const val PARAM_APP_ID = "appId"
        private const val PARAM_ENDPOINT_UUID = "endpointUuid"

        /**
         * Sent as clientType in requestNonce.
         */
        private const val kParameterClientTypeIOS = 1

        // Json
        private const val kKeyNameStatusCode = "statusCode"
        /**
         * Key under which a JSON-RPC reply carries its payload; in this class it is read directly
         * only by the ping variant of runJsonRequest.
         */
        private const val kKeyNameResult = "result"
        private const val kKeynamePublicKeyServer = "pKey"
        private const val kKeyNameTueren = "door"
        private const val kKeyNameBilder = "pictures"
        private const val kKeyNameImageData = "content"
        private const val kKeyNameNonce = "nonce"

       // Json , Server
        private const val kParameterNamePublicKey = "pKey"
        private const val kParameterNamePictureID = "id"
        private const val kParameterNamePrimitiveRoot = "rootG"
        private const val kParameterNamePrimeNumber = "primP"

        /**
         * Milliseconds. Apart from pingRpc, each request here pairs it with zero retries and
         * backoff 1.0 in DefaultRetryPolicy, so it is sent once and given up after 7.5 seconds.
         */
        private const val kTimeoutForNetService = 7500
        const val RPC_PORT = 10000
        /**
         * Token in stream URLs from the server that requestVideoStreamForCamera replaces with the
         * configured server URL.
         */
        private const val SERVER_PLACEHOLDER = "{server}"

        /**
         * Sent as uType in requestNonce.
         */
        private const val ROLE_CLIENT = 1

        /**
         * Lives in the companion object, so it is shared by every instance; -1 selects RPC_PORT in
         * webServiceURL.
         */
        var useRpcPort = -1

        /**
         * Writes each byte as two lowercase hex digits, so the output is twice the input length;
         * Formatter treats a negative Byte as its unsigned value. Example: bytes 0x0A and 0xFF
         * (-1) give "0aff".
         */
        fun byteArrayToHex(a: ByteArray): String {
            val sb = StringBuilder(a.size * 2)
            for (b in a) {
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }
    }



    /**
     * Signs the logout call with parameterWithParameter like other service calls but bypasses
     * runJsonRequest: there is no isUserValidated check and no re-login, and failures reach
     * ErrorManager only through defaultErrorListener, never iServiceCallback.onError.
     */
    internal fun logoutUser(iServiceCallback: IServiceCallback<Int>?){
        val params = JSONObject()
        try {
            params.put(kParameterNameUser, user)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // parameterWithParameter overwrites the user key put above with the user field, which here
        // holds the same value.
        val request = formRequest(TKMConstants.WEBSERVICE_METHODE_NAME_LOGOUT, parameterWithParameter(params))

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, webServiceURL, request,
            Response.Listener<JSONObject> { response ->
                val responseObject = ResponseObject<Int>()
                // The reply's statusCode is parsed as an Int and handed to onSuccess whether or
                // not parse marked it as an error.
                val response = responseObject.parse(response, Int::class.java, kKeyNameStatusCode)
                iServiceCallback?.onSuccess(response)
            }, defaultErrorListener)

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(kTimeoutForNetService, 0, 1.0f)
        mRequestQueue.add(jsonObjectRequest)
    }

    private fun loginUser(username: String, password: String, serviceCallback: IServiceCallback<String>){
        loginUser(username, password, serviceCallback, false)
    }

    /**
     * Rejects a null or blank username or password at once with an empty ResponseObject, without
     * any network traffic. force true skips the account-in-use check.
     */
    internal fun loginUser(username: String?, password: String?, serviceCallback: IServiceCallback<String>, force : Boolean){

        log.doLogFormatted(DEBUG, "User: $username", null)

        when {
            username.isNullOrBlank() || password.isNullOrBlank() -> {
                serviceCallback.onError(ResponseObject())
            }
            else -> doLoginWithUsernameAndPassword(username, password, serviceCallback, force)
        }
    }

    private fun doLoginWithUsernameAndPassword(username: String?, password: String?, serviceCallback: IServiceCallback<String>, force : Boolean){
        // Runs on its own thread because isAccountInUse blocks on a RequestFuture for up to 7.5
        // seconds; the thread ends as soon as the nonce request is queued, and the rest of the
        // chain runs in Volley's response callbacks.
        Thread(object : Runnable {

            override fun run() {
                try{
                    // isAccountInUse has already passed the error to serviceCallback.onError when
                    // it returns true; here only the login status is published.
                    if(!force && isAccountInUse(username, serviceCallback)){
                        GlobalRepo.loginDoneWithStatus.postValue(GlobalRepo.ACCOUNT_EXISTS)
                        return
                    }
                    // Stored before the nonce request, so later calls to parameterWithParameter
                    // sign as this user even if the login fails.
                    user = username
                    passwort = password

                    // Order matters: the server nonce must be in hand before requestSecret,
                    // because it is part of the hash that proves the password.
                    requestNonce(username, object : IServiceCallback<String> {
                            override fun onSuccess(responseObject: ResponseObject<String>) {
                                val nonce: String? = responseObject.resultObject
                                requestSecret(nonce, username, password, object : IServiceCallback<String> {
                                    override fun onSuccess(obj: ResponseObject<String>) {
                                        user= username
                                        serviceCallback.onSuccess(obj)
                                    }

                                    override fun onError(obj: ResponseObject<String>): Boolean {
                                        return serviceCallback.onError(obj)
                                    }
                                })
                            }

                            override fun onError(obj: ResponseObject<String>): Boolean {
                                // No answer at all goes to the login's callback as it is;
                                // ErrorManager reports it to the user.
                                if (obj.error.errorType == ErrorType.VOLLEY) return serviceCallback.onError(obj)
                                // Any other failure becomes EXTERNAL and carries a callback whose
                                // onSuccess reruns loginUser with the same arguments, force
                                // included; returning false tells the caller it was not handled
                                // here.
                                obj.error.errorType = ErrorType.EXTERNAL
                                obj.error.serviceCallback = object : IServiceCallback<String> {
                                    override fun onSuccess(obj: ResponseObject<String>) {
                                        loginUser(username, password, serviceCallback, force)
                                    }

                                    override fun onError(obj: ResponseObject<String>): Boolean {
                                        return serviceCallback.onError(obj)
                                    }
                                }
                                ErrorManager.onError(obj.error)
                                return false
                            }
                        })
                }catch ( e : NoSuchAlgorithmException){
                    e.printStackTrace()
                    val obj = ResponseObject<String>()
                    obj.error.errorType = ErrorType.INTERNAL
                    serviceCallback.onError(obj)
                }
                log.doLogFormatted(DEBUG, "Returning from login thread run method.", null)
            }
        }).start()
    }

    /**
     * Blocking check, so it must not run on the thread Volley delivers responses to. Returns true
     * only when the server answers with an error status, after handing that error to
     * serviceCallback.onError. Timeouts, interruption, request failures and JSON or hashing
     * problems all return false, so login carries on. The request is not signed, since it precedes
     * the key exchange.
     */
    private fun isAccountInUse(username: String?, serviceCallback: IServiceCallback<String>):Boolean{

        try {
            val machineId = computeMachineId()

            val params = JSONObject()
            params.put(kParameterNameUser, username)
            params.put(kParameterMachineID, machineId)

            val request = formRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_ACCOUNT_IN_USE, params)

            // The future is both listener and error listener; get waits at most
            // kTimeoutForNetService milliseconds, and a Volley error surfaces as
            // ExecutionException.
            val future = RequestFuture.newFuture<JSONObject>()
            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, webServiceURL, request, future, future)

            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(kTimeoutForNetService, 0, 1.0f)
            mRequestQueue.add(jsonObjectRequest)
            try {
                val response = future.get(kTimeoutForNetService.toLong(), TimeUnit.MILLISECONDS)
                val responseObject = ResponseObject<Int>()
                val responseObj = responseObject.parse(response, Int::class.java, kKeyNameStatusCode)

                if(!responseObj.error.isError()){
                    return false
                }else{
                    val errorResponse = ResponseObject<String>()
                    errorResponse.error = responseObj.error
                    serviceCallback.onError(errorResponse)
                    return true
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: TimeoutException) {
                e.printStackTrace()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Asks the server for a login nonce tied to user, role and machine id; unsigned, as no shared
     * secret exists yet. A reply without error goes to onSuccess with the value of the nonce key;
     * a server error goes to onError, and a network failure reaches onError as a VOLLEY error
     * through DefaultErrorListener. computeMachineId can throw before anything is sent.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun requestNonce(username: String?, serviceCallback: IServiceCallback<String>){

        val machineId = computeMachineId()

        val params = JSONObject()
        try {
            params.put(kParameterNameUser, username)
            params.put(kParameterNameUserType, ROLE_CLIENT)
            params.put(kParameterMachineID, machineId)
            params.put(kParameterNameClientType, kParameterClientTypeIOS)

            val request = formRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_NONCE_WITH_HARDWARE_ID, params)

            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, webServiceURL, request,
                    Response.Listener<JSONObject> { response ->
                        val responseObject = ResponseObject<String>()
                        val responseObj: ResponseObject<String> = responseObject.parse(response, String::class.java, kKeyNameNonce)
                        if(!responseObj.error.isError()){
                            serviceCallback.onSuccess(responseObj)
                        }else{
                            serviceCallback.onError(responseObj)
                        }
                    }, DefaultErrorListener(serviceCallback))

            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(kTimeoutForNetService, 0, 1.0f)
            mRequestQueue.add(jsonObjectRequest)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Hashes a fixed prefix plus the device's ANDROID_ID with sha256, giving 64 uppercase hex
     * characters that stay the same as long as ANDROID_ID does; the raw id is never sent.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun computeMachineId(): String{

        val androidId = Settings.Secure.getString(TKMApp.appContext.contentResolver, Settings.Secure.ANDROID_ID)

        var machineId = "TKM_MACHINE_ID_"
        machineId += androidId
        machineId = sha256(machineId)

        return machineId
    }

    /**
     * Second login step: a Diffie-Hellman key exchange authenticated by a hash that includes the
     * password's SHA-256, so the password itself is never sent. Nothing is sent when CryptoClient
     * returns no key pair.
     */
    private fun requestSecret(nonce: String?, username: String?, password: String?, serviceCallback: IServiceCallback<String>){


        val keyPair = CryptoClient.generateKeyPair()

        if (keyPair != null) {

            // BigInteger.toByteArray is two's complement and prepends a 0x00 byte when the top bit
            // is set; that byte is dropped for arrays longer than 32 bytes, so the server gets the
            // unsigned value. Example: a 257-byte array starting with 0x00 is sent as its last 256
            // bytes.
            val keyBytes = (keyPair.public as DHPublicKey).y.toByteArray()
            var base64EncodedPublicKey: String
            if(keyBytes.size>32 && keyBytes[0] == 0x00.toByte()){
                val trimmedKeyBytes = keyBytes.copyOfRange(1, keyBytes.size)
                base64EncodedPublicKey = Base64.encodeToString(trimmedKeyBytes, Base64.NO_WRAP)
                log.doLogFormatted(DEBUG, "Key bytes (tc), l: ${trimmedKeyBytes.size}, data: ${byteArrayToHex(trimmedKeyBytes)}", null)
            }else{
                base64EncodedPublicKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
                log.doLogFormatted(DEBUG, "Key bytes (c), l: ${keyBytes.size}, data: ${byteArrayToHex(keyBytes)}", null)
            }
            // Generator and prime are sent as decimal strings so the server computes its half of
            // the exchange in the same group.
            val rootG = (keyPair.private as DHPrivateKey).params.g.toString()
            val primP = (keyPair.private as DHPrivateKey).params.p.toString()

            val cnonce = cNonce()

            var hash: String? = null
            try {
                // Concatenated with no separators in this exact order: username, cnonce, public
                // key, g, p, server nonce, SHA-256 of the password, where a null password counts
                // as an empty string. The server must build the same string for the hash to match.
                hash = sha256("$username$cnonce$base64EncodedPublicKey$rootG$primP$nonce${sha256(password ?: "")}")
            } catch (e: NoSuchAlgorithmException){
                e.printStackTrace()
            }

            val params = JSONObject()
            try {
                params.put(kParameterNameUser, username)
                params.put(kParameterNameCNonce, cnonce)
                params.put(kParameterNamePublicKey, base64EncodedPublicKey)
                params.put(kParameterNameHash, hash)
                params.put(kParameterNamePrimitiveRoot, rootG)
                params.put(kParameterNamePrimeNumber, primP)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val request = formRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_SECRET, params)

            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, webServiceURL, request,
                    Response.Listener<JSONObject> { response ->
                        val responseObject = ResponseObject<String>()
                        // The server's public key is read from the pKey field. secretClientKey is
                        // set before onSuccess runs, so the rest of the login chain and any
                        // request made from the callback sign with the new secret.
                        val responseObj = responseObject.parse(response, String::class.java, kParameterNamePublicKey)
                        if(!responseObj.error.isError()){
                            secretClientKey = CryptoClient.generateSharedSecret(keyPair.private as DHPrivateKey, responseObj.resultObject as String)
                            log.doLogFormatted(DEBUG, "computed a new secretKey", null)


                            serviceCallback.onSuccess(responseObj)
                        }else{
                            serviceCallback.onError(responseObj)
                        }
                    }, DefaultErrorListener(serviceCallback))

            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(kTimeoutForNetService, 0, 1.0f)
            mRequestQueue.add(jsonObjectRequest)

        }

    }

    /**
     * Parsed through a TypeReference because the door list is generic; the list sits under the
     * door key of the result.
     */
    internal fun requestDoorList(iServiceCallback: IServiceCallback<List<DoorInfo>>){

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_DOORLIST, null, null, iServiceCallback, null, object : TypeReference<List<DoorInfo>>(){}, kKeyNameTueren)
    }

    /**
     * Same pattern as requestDoorList, reading the image list from the pictures key.
     */
    internal fun requestImageList(iServiceCallback: IServiceCallback<List<InHomeImage>>){

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_IMAGELIST, null, null, iServiceCallback, null, object : TypeReference<List<InHomeImage>>(){}, kKeyNameBilder)

    }

    /**
     * The configuration's password field arrives encrypted; it is decrypted in place with the
     * shared secret from the last key exchange before the caller sees it. A null result is passed
     * on unchanged.
     */
    internal fun requestConfig(iServiceCallback: IServiceCallback<InHomeConfiguration>) {

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_CONFIG, null, null,
                object : IServiceCallback<InHomeConfiguration> {
                    override fun onSuccess(responseObject: ResponseObject<InHomeConfiguration>) {

                        val resultObject = responseObject.resultObject
                        if (resultObject != null) {
                            resultObject.password = CryptoClient
                                    .decryptAesCfb(resultObject.password, secretClientKey!!)
                        }
                        iServiceCallback.onSuccess(responseObject)
                    }

                    override fun onError(obj: ResponseObject<InHomeConfiguration>): Boolean {
                        return iServiceCallback.onError(obj)
                    }
                }, InHomeConfiguration::class.java, null, null)

    }

    /**
     * The image is attached as correspondingObj so the callback can tell which image the returned
     * content string belongs to.
     */
    internal fun requestImage(bild: InHomeImage, iServiceCallback: IServiceCallback<String>){

        val parameterWithKey = JSONObject()
        try {
            parameterWithKey.put(kParameterNamePictureID, bild.id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_IMAGE, parameterWithKey, bild, iServiceCallback, String::class.java, null, kKeyNameImageData)
    }

    /**
     * Only the picture's id is attached as correspondingObj, and the reply's statusCode is parsed
     * as an Int.
     */
    internal fun deleteImage(picture: InHomeImage, iServiceCallback: IServiceCallback<Int>) {

        val parameterWithKey = JSONObject()

        try {
            parameterWithKey.put(kParameterNamePictureID, picture.id)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_DELETE_IMAGE, parameterWithKey, picture.id, iServiceCallback, Int::class.java, null, kKeyNameStatusCode)
    }

    /**
     * Sends version "1" and parses the reply into Version with no objectPath.
     */
    internal fun requestServerVersion(iServiceCallback: IServiceCallback<Version>) {

        val parameters = JSONObject()

        try {
            parameters.put(kParameterNameVersion, "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_SERVER_VERSION, parameters, null, iServiceCallback, Version::class.java, null, null)
    }

    internal fun requestVideoStreamForCamera(remoteNumber: String?, kameraId: Int?, serviceCallback: IServiceCallback<String>, isPullURL : Boolean){

        val params = JSONObject()

        try {
            params.put(kParameterNameRemoteNumber, remoteNumber ?: "")
            params.put(kParameterKameraId, kameraId ?: 0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_REQUEST_VIDEO_STREAM, params, null,
                    object : IServiceCallback<String> {
                        override fun onSuccess(obj: ResponseObject<String>) {

                                try {
                                    val responseJson = JSONArray(obj.resultObject as String)
                                    if (isPullURL) {
                                        // stays null when no stream of the pull type is listed
                                        obj.resultObject = null
                                        val videoUrls = responseJson.getJSONObject(0).getJSONArray("streamUrlsByType")
                                        for (i in 0 until videoUrls.length()) {
                                            val aktivItem = videoUrls[i] as JSONObject
                                            val videoType = aktivItem.getInt("type")
                                            if (videoType == VideoUrlType.SINGLE_FRAME_TEMPLATE) {
                                                var videoStreamUrlResult = aktivItem.getString("url")
                                                val configuration = InHomeDataManager.instance.getConfiguration()
                                                val localConfig = configuration.localConfiguration
                                                videoStreamUrlResult = videoStreamUrlResult.replace(SERVER_PLACEHOLDER, localConfig.serverUrl ?: "")
                                                obj.resultObject = videoStreamUrlResult
                                                break
                                            }
                                        }
                                    } else {
                                        obj.resultObject = responseJson.getJSONObject(0).getString("streamUrl")
                                    }

                                    serviceCallback.onSuccess(obj)
                                } catch (e: JSONException) {
                                    // An empty array, a missing field or malformed text all end
                                    // here as an INTERNAL error that replaces the server reply.
                                    val errorResponse = ResponseObject<String>()
                                    errorResponse.error.errorType = ErrorType.INTERNAL
                                    serviceCallback.onError(errorResponse)
                                }

                        }

                        override fun onError(obj: ResponseObject<String>): Boolean {
                            return serviceCallback.onError(obj)
                        }
                    }, String::class.java, null, "vidStream")
    }

    /**
     * Sends the stop request only when CacheAssistant knows a door for remoteNumber; otherwise
     * nothing is sent and the callback is not called. A null kameraId is sent as 0.
     */
    internal fun stopVideoStream(remoteNumber: String, kameraId: String?, serviceCallback: IServiceCallback<Boolean>) {

        val door = CacheAssistant.instance.getDoorForNumber(remoteNumber)
        if (door != null) {

            val params = JSONObject()

            try {
                params.put(kParameterNameRemoteNumber, remoteNumber)
                params.put(kParameterKameraId, kameraId ?: 0)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_STOP_VIDEO_STREAM, params, null, serviceCallback, Boolean::class.java, null, kKeyNameStatusCode )

        }
    }

    /**
     * Builds a fresh client nonce per call from the current date text, a fixed word and 32 bytes
     * from SecureRandom, hashed to 64 uppercase hex characters. Returns null only when SHA-256 is
     * unavailable.
     */
    private fun cNonce(): String? {
        val randomBytes = ByteArray(32)
        SecureRandom().nextBytes(randomBytes)

        val stringForCNonce = String.format(Locale.getDefault(),"%s%s-%s", Date().toString(), "cytevex", byteArrayToHex(randomBytes))
        try {
            return sha256(stringForCNonce)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Kotlin's toByteArray encodes the text as UTF-8; the digest comes back as 64 uppercase hex
     * characters, unlike the lowercase output of byteArrayToHex, and every hash sent by this class
     * uses this uppercase form.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun sha256(toHashString: String) : String{

        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(toHashString.toByteArray())

        return byteArrayToHex(hash).uppercase()
    }

    /**
     * Returns a signed copy of dict: copying through toString leaves the caller's object unsigned,
     * so a resend can be signed again with a new cnonce. cnonce and user are added before the
     * message string is built, so both are covered by the hash, and any user already in dict is
     * replaced. On a JSON or hashing failure the partly filled object is returned.
     */
    @Throws(IllegalStateException::class)
    private fun parameterWithParameter(dict: JSONObject?): JSONObject? {

        var params: JSONObject? = null
        try {
            if (dict != null) {
                params = JSONObject(dict.toString())
            } else {
                params = JSONObject()
            }
            if(user == null) {
                user = ManagerFactory.sharedDataManager.username
                log.doLogFormatted(DEBUG, "user was null, now it is: $user", null)
            }

            if (passwort == null) {
                passwort = ManagerFactory.sharedDataManager.password
            }

            val cnonce = cNonce()

            params.put(kParameterNameCNonce, cnonce)
            params.put(kParameterNameUser, user)
            // Example: dict {"id":5} with user "u" becomes the message string
            // {"cnonce":"<cnonce>","id":5,"user":"u"}; the hash key itself is added afterwards and
            // is not covered.
            val jsonStringForSigning = jsonStringForSigningFromDictionary(params)
            // Signature: SHA-256 over cnonce + sorted message string + "\n" + shared secret
            val stringToHash = "$cnonce$jsonStringForSigning\n$secretClientKey"
            val hash = sha256(stringToHash)
            log.doLogFormatted(DEBUG, "hash: $hash", null)
            params.put(kParameterNameHash, hash)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return params
    }

    /**
     * Collects the keys into a TreeMap only to sort them in String order, which is case-sensitive,
     * so "Z" comes before "a". The values are not used. Returns null only for a null object.
     */
    private fun listFromJsonSorted( jsonObject: JSONObject?): List<String>?{

        if(jsonObject == null) return null
        val map = TreeMap<String, Any>()

        val keysItr = jsonObject.keys()
        while(keysItr.hasNext()){
            try {
                val key = keysItr.next().toString()
                val value = jsonObject.get(key)

               map[key] = value

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return LinkedList(map.keys)
    }

    /**
     * Rebuilds the top-level object with its keys sorted, giving the signer a stable text
     * independent of JSONObject's own key order. Each entry is serialized through a single-key
     * JSONObject with its braces stripped, so quoting and escaping match org.json; nested values
     * keep org.json's order. Example: {"user":"u","a":1} becomes {"a":1,"user":"u"}.
     */
    private fun jsonStringForSigningFromDictionary(dict: JSONObject): String {


        val keys = listFromJsonSorted(dict)
        val sb = StringBuilder()
        sb.append('{')

        for (i in keys!!.indices) {
            val key = keys[i]
            // Only the opening brace is in the builder before the first entry, so a comma precedes
            // every entry but the first.
            if (sb.length > 1) {
                sb.append(',')
            }
            val jObjectToKey = JSONObject()
            try {
                jObjectToKey.put(key, dict[key])
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var keyString = jObjectToKey.toString()
            keyString = keyString.substring(1, keyString.length - 1)

            sb.append(keyString)
        }
        sb.append('}')
        return sb.toString()
    }

    /**
     * Starts a re-login only for an internal error with status RPC_EINVLOGIN, RPC_ENOLOGIN or
     * RPC_EINVSIGNATURE, and only when mainService holds a username and password; it then returns
     * true so the caller holds back its own error report. The login is not forced, so the
     * account-in-use check runs. On re-login success the waiting serviceCallback gets onSuccess.
     */
    private fun handleErrorRpc(error: Error, serviceCallback: IServiceCallback<String>?): Boolean {
        log.doLogFormatted(DEBUG, "handle RPC error", null)

        val username = mainService.username
        val password = mainService.password
        if (error.isInternalError
                && username != null && password != null
                && (error.statusCode.isEqual(TKMStatusCode.RPC_EINVLOGIN)
                    || error.statusCode.isEqual(TKMStatusCode.RPC_ENOLOGIN)
                    || error.statusCode.isEqual(TKMStatusCode.RPC_EINVSIGNATURE))) {
            loginUser(username, password, object : IServiceCallback<String> {
                override fun onSuccess(responseObject: ResponseObject<String>) {
                    serviceCallback?.onSuccess(responseObject)
                }

                override fun onError(obj: ResponseObject<String>): Boolean {
                    // The nested check below means a re-login that fails with another matching
                    // status starts yet another login.
                    val errorObj = obj.error

                    // An account-in-use failure ends here: it counts as handled and the waiting
                    // callback is not called.
                    if(errorObj.statusCode == TKMStatusCode.RPC_ACC_IN_USE){
                        return true
                    }
                    // A failed re-login that is not retried is handed to the waiting request.
                    if (!handleErrorRpc(errorObj, serviceCallback)) {
                        serviceCallback?.onError(obj)
                    }
                    return true
                }
            })
            return true
        }
        return false
    }

    /**
     * Only Error instances are handled, and their attached serviceCallback is the one notified
     * after a re-login. Returns false for every other exception.
     */
    override fun handleError(e: Exception): Boolean {
        log.doLogFormatted(DEBUG, "handleErrorRpc for exception ".plus(e.message), null)
        if(e is Error){
            return handleErrorRpc(e, e.serviceCallback)
        }
        return false
    }

    /**
     * Wraps method and params in a JSON-RPC 2.0 envelope. The id is the hash code of a random
     * UUID, so it is an Int and not guaranteed unique. Null params leave the params member out.
     * The whole request, signature fields included, is logged at DEBUG.
     */
    private fun formRequest(method: String?, params: JSONObject?): JSONObject {

        val jsonObject = JSONObject()
        try {
            val req = UUID.randomUUID()
            jsonObject.put("id",req.hashCode())
            jsonObject.put("method", method)
            if (params != null) {
                jsonObject.put("params", params)
            }
            jsonObject.put("jsonrpc","2.0")
        } catch (e: JSONException) {
            e.printStackTrace()
            log.doLogFormatted(DEBUG, "Invalid JSON request ".plus((e.message)), null)
        }

        log.doLogFormatted(DEBUG, "> ".plus(method).plus(": ").plus(jsonObject), null)
        return jsonObject
    }

    /**
     * Entry point for callers: the first attempt goes without a nonce, sent as an empty string.
     */
    internal fun openDoor(doorNumber: String, iServiceCallback: IServiceCallback<String>) {
        openDoor(doorNumber, null, iServiceCallback)
    }

    private fun openDoor(doorNumber: String, nonce: String?, iServiceCallback: IServiceCallback<String>?){
        val params = JSONObject()

        try {
            params.put(kParameterNameRemoteNumber, doorNumber)
            params.put(kParameterNonce, nonce ?: "")
        } catch (e: JSONException){
            e.printStackTrace()
        }

        // doorNumber rides along as correspondingObj, and the reply's nonce field is parsed as the
        // result.
        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_OPEN_DOOR_WITH_NONCE, params, doorNumber,
                object : IServiceCallback<String>{

                    override fun onSuccess(obj: ResponseObject<String>) {
                        // The check sits in onSuccess, so it acts only when parse did not flag
                        // this status as an error; the nonce from the reply is then used for a
                        // resend.
                        if(TKMStatusCode.RPC_UNAUTHORIZED_ACCESS.isEqualToValue(obj.statusCode)){
                            // retry with the nonce returned by the server
                            val nonce : String? = obj.resultObject
                            openDoor(doorNumber, nonce, iServiceCallback)
                        }else{
                            iServiceCallback?.onSuccess(obj)
                        }
                    }

                    override fun onError(obj: ResponseObject<String>): Boolean {
                        return iServiceCallback?.onError(obj) ?: false
                    }

                }, String::class.java, null, kParameterNonce)
    }

    /**
     * Sends an empty parameter object, which parameterWithParameter still fills with cnonce, user
     * and hash.
     */
    internal fun switchLight(iServiceCallback: IServiceCallback<Int>) {

        val params = JSONObject()

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_SWITCH_LIGHT, params, null, iServiceCallback, Int::class.java, null, kKeyNameStatusCode)
    }


    /**
     * Registers the push token together with the app id from resources. Failures are only logged
     * here and onError returns false, so the caller's callback never hears of them and the error
     * is passed on to ErrorManager as unhandled.
     */
    fun setPushNotificationToken(pushToken : String, endpointUuid: String, iServiceCallback: IServiceCallback<Int>){

        val params = JSONObject()

        try {
            params.put(PARAM_PUSH_TOKEN, pushToken)
            params.put(PARAM_ENDPOINT_UUID, endpointUuid)
            params.put(PARAM_APP_ID, TKMApp.appContext.getString(R.string.push_app_id))
        } catch (e: JSONException){
            log.doLogFormatted(ERROR, e.message.toString(), null)
        }

        runJsonRequest(TKMConstants.WEBSERVICE_METHODE_NAME_SET_PUSH_NOTIFICATION_TOKEN, params, null,
                object : IServiceCallback<Int>{
                    override fun onSuccess(obj: ResponseObject<Int>) {
                        iServiceCallback.onSuccess(obj)
                    }

                    override fun onError(obj: ResponseObject<Int>): Boolean {
                        log.doLogFormatted(ERROR, "Request to set push token failed.", null)
                        return false
                    }

                }, Int::class.java, null, kKeyNameStatusCode)

    }


    /**
     * Gate for every service call built on runJsonRequest: when mainService reports no validated
     * user, nothing is sent and the callback is not called. Otherwise one re-login attempt is
     * allowed through retryCounter 1.
     */
    private fun <T> runJsonRequest(methodName: String, requestObject: JSONObject?, correspondingObject: Any?, callback: IServiceCallback<T>?, clazz: Class<T>?, typeReference: TypeReference<T>?, objectPath: String?){
        if(mainService.isUserValidated()){
            runJsonRequest(methodName, requestObject, correspondingObject, callback, clazz, typeReference, objectPath, 1)
        }
    }
    
    /**
     * Signs and wraps the request on every call, so a resend after re-login carries a fresh cnonce
     * and the new secret; paramsAsJSON stays the caller's unsigned object for that reason.
     */
    private fun <T> runJsonRequest(methodName: String, paramsAsJSON: JSONObject?, correspondingObject: Any?, callback: IServiceCallback<T>?, clazz: Class<T>?, typeReference: TypeReference<T>?, objectPath: String?, retryCounter: Int){
        val request = createJsonRequestWithStandardCallback(methodName, paramsAsJSON, correspondingObject, callback, clazz, typeReference, objectPath, retryCounter, formRequest(methodName, parameterWithParameter(paramsAsJSON)))
        request.retryPolicy = DefaultRetryPolicy(kTimeoutForNetService, 0, 1.0f)
        mRequestQueue.add(request)
    }

    /**
     * Builds the listener that turns a reply into callback calls. Trace with retryCounter 1: an
     * invalid-signature reply is marked INTERNAL and passed to handleErrorRpc; if that starts a
     * login, this reply is not reported; on login success the request is rerun with retryCounter
     * 0, and a second failure skips re-login and goes to the callback as EXTERNAL.
     */
    private fun <T> createJsonRequestWithStandardCallback(methodName : String, paramsAsJSON: JSONObject?, correspondingObject : Any?, callback: IServiceCallback<T>?, clazz: Class<T>?, typeReference: TypeReference<T>?, objectPath: String?, retryCounter : Int, requestObject: JSONObject?) : JsonObjectRequest{
    return createJsonRequest(requestObject, Response.Listener<JSONObject> { obj ->
        val response: ResponseObject<T>
        if (clazz != null) {
            val responseObject = ResponseObject<T>()
            response = responseObject.parse(obj, clazz, objectPath)
        } else {
            // Every caller in this class supplies either clazz or typeReference; with neither,
            // this throws inside Volley's response listener.
            val reference = typeReference ?: throw IllegalArgumentException("No class nor type reference to parse JSON response")
            val responseObject = ResponseObject<T>()
            response = responseObject.parse(obj, reference, objectPath)
        }

        // Set on success and error alike, so callbacks can match the reply to the object it
        // concerns.
        response.correspondingObj = correspondingObject
        if (!response.error.isError()) {
            callback?.onSuccess(response)
        } else {
            var retryLogin = false
            if (retryCounter > 0) {
                // Marked INTERNAL because handleErrorRpc checks isInternalError before starting a
                // login.
                response.error.errorType = ErrorType.INTERNAL
                retryLogin = handleErrorRpc(response.error, object: IServiceCallback<String> {
                        override fun onSuccess(obj : ResponseObject<String>) {
                            log.doLogFormatted(DEBUG, "Re-login successful", null)
                            runJsonRequest(methodName, paramsAsJSON, correspondingObject, callback, clazz, typeReference, objectPath, retryCounter-1)
                        }

                        override fun onError(errorObj : ResponseObject<String>) : Boolean{
                            // A retryCounter above 1 would resend even after a failed login; with
                            // the start value of 1 the else branch reports the original error as
                            // EXTERNAL to the callback and to ErrorManager with the callback's
                            // handled flag.
                            if(retryCounter>1) {
                                runJsonRequest(methodName, paramsAsJSON, correspondingObject, callback, clazz, typeReference, objectPath, retryCounter-1)
                            }
                            else{
                                log.doLogFormatted(ERROR, "Re-login not successful.", null)
                                response.error.errorType = ErrorType.EXTERNAL
                                var handled : Boolean = true
                                if ((callback == null || !callback.onError(response))) {
                                    handled = false
                                }
                                ErrorManager.onError(response.error, handled)
                                return handled
                            }
                            return true
                        }
                    })
            }
            // Not retried: the error goes to the callback first as EXTERNAL, and reaches
            // ErrorManager as unhandled, with the callback attached, only when there is no
            // callback or it returns false.
            if (!retryLogin) {
                /*
                    * If the callback is set, check with it, if it can handle the
                    * error
                    */
                response.error.errorType = ErrorType.EXTERNAL
                if (callback == null || !callback.onError(response)) {

                    val error = response.error
                    error.serviceCallback = callback as IServiceCallback<String>
                    log.doLogFormatted(ERROR, "Unhandled error.", null)
                    ErrorManager.onError(error, false)
                }
            }
        }
    }, callback)
    }

    /**
     * The URL comes from webServiceURL at build time, and transport failures go to a
     * DefaultErrorListener wrapping the same callback.
     */
    private fun <T> createJsonRequest(jsonObject: JSONObject?, listener: Response.Listener<JSONObject>, callback: IServiceCallback<T>?): JsonObjectRequest {
        return JsonObjectRequest(Request.Method.POST, webServiceURL, jsonObject, listener, DefaultErrorListener(callback))
    }

    /**
     * Turns a Volley transport failure into a VOLLEY-typed ResponseObject without a result for the
     * callback. The callback runs first and its return value becomes the handled flag passed to
     * ErrorManager; without a callback the error is passed as unhandled.
     */
    private inner class DefaultErrorListener<T>(private val mCallback: IServiceCallback<T>?) :
        Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            log.doLogFormatted(DEBUG, "$error", null)
            if (mCallback != null) {
                val responseObject = ResponseObject<T>()
                responseObject.error.errorType = ErrorType.VOLLEY
                ErrorManager.onError(error, mCallback.onError(responseObject))
            } else {
                ErrorManager.onError(error, false)
            }
        }
    }

    /**
     * Unlike the service calls, a ping takes an explicit URL and timeout, is not signed, skips the
     * isUserValidated check and reads the hwId field of the result.
     */
    internal fun pingRpc(webserviceUrl: String, timeoutInS: Double, iServiceCallback: IServiceCallback<String>) {
        runJsonRequest(webserviceUrl, timeoutInS, TKMConstants.WEBSERVICE_METHODE_NAME_RPC_PING, kKeyHwId,
                object : IServiceCallback<String>{
                    override fun onSuccess(obj: ResponseObject<String>) {
                        iServiceCallback.onSuccess(obj)
                    }

                    override fun onError(obj: ResponseObject<String>): Boolean {
                        return iServiceCallback.onError(obj)
                    }
                })
    }

    /**
     * Sends an empty params object unsigned. Any reply that arrives counts as success: a missing
     * result or key is logged and onSuccess gets a null result, while only transport failures
     * reach onError through DefaultErrorListener.
     */
    private fun runJsonRequest(webserviceUrl: String, timeoutInS: Double, methodName: String, responseFieldKey: String, callback: IServiceCallback<String>){
        val request = formRequest(methodName, JSONObject())
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, webserviceUrl, request,
                Response.Listener<JSONObject> { result ->
                    log.doLogFormatted(DEBUG, " < $result", null)
                    var responseText : String? = null
                    try {
                        val responseObject = result.get(kKeyNameResult) as JSONObject
                        responseText = responseObject.getString(responseFieldKey)
                    } catch (e: JSONException){
                        log.doLogFormatted(ERROR, e.message.toString(), null)
                    }

                    val responseObject = ResponseObject<String>().also { it.resultObject = responseText }
                    callback.onSuccess(responseObject)
                }, DefaultErrorListener(callback))

        // A timeoutInS of 0.0 falls back to kTimeoutForNetService; otherwise seconds become
        // milliseconds, truncated. Example: 2.5 gives 2500 ms, 0.0 gives 7500 ms.
        val timeout = if(timeoutInS !=0.0) (timeoutInS * 1000).toInt() else kTimeoutForNetService

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(timeout, 0, 1.0f)
        mRequestQueue.add(jsonObjectRequest)
    }
}
