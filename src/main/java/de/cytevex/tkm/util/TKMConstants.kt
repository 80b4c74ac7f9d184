/*
 * Central constants: SharedPreferences keys and the name of the preferences file, remote RPC
 * method names, a request code, an encoding name, a call timeout, build type names, native library
 * names and intent extra keys. Being const val, each value is inlined wherever it is used.
 */
package de.cytevex.tkm.util

object TKMConstants {

    // file locations/names
    const val kPrefSIPUsername = "de.jalnotia.sipuseragent.userdata.username"
    const val kPrefSIPPassword = "de.jalnotia.sipuseragent.userdata.password"
    const val kPrefSIPRegistrar = "de.jalnotia.sipuseragent.userdata.registrar"
    /**
     * This is the name of the SharedPreferences file, not a key. InHomeAudioOptions opens this
     * file with MODE_PRIVATE and reads the SIP audio keys below from it.
     */
    const val kPrefBundleName = "de.jalnotia.sipuseragent.userdata"

    // sip configuration
    const val kPrefSIPConfiguration = "de.jalnotia.sipuseragent.configuration"

    /**
     * Read with getFloat, like kPrefSIPtX, so a value stored here must be a Float or the read
     * throws ClassCastException.
     */
    const val kPrefSIPrX = "de.jalnotia.sipuseragent.rx"

    const val kPrefSIPtX = "de.jalnotia.sipuseragent.tx"

    const val kPrefSIPtXMax = "de.jalnotia.sipuseragent.tx.max"

    /**
     * Read with getLong, as are the two echo keys below; an Int stored under any of them makes the
     * read throw ClassCastException.
     */
    const val kPrefSIPclockRate = "de.jalnotia.sipuseragent.clockrate"

    const val kPrefSIPecTailLength = "de.jalnotia.sipuseragent.ectaillength"

    const val kPrefSIPecOptions = "de.jalnotia.sipuseragent.ecoptions"

    const val kPrefConnectionType = "de.jalnotia.dataconnection.type"

    const val kPrefUserLoggedIn = "de.tkmsg.userloggedin"

    const val kPrefAutoLogin = "de.tkmsg.autologin"
    const val kPrefLastCalledNumber = "de.tkmsg.lastcalled"
    const val kPrefLastDoor = "de.tkmsg.lastdoor"

    const val kPrefIPCameras = "de.tkmsg.ipcameras"

    const val kPrefModalDialogs = "de.tkmsg.modaldialogs"

    const val kPrefCurrentRingtone = "de.tkmsg.ringtone"
    const val kPrefCurrentRingtoneDuration = "de.tkmsg.ringtone.duration"

    const val kPrefPermission = "de.tkmsg.permission"

    const val kPrefGridMetaDatas = "de.tkmsg.gridmetadatas"
    const val kPrefLastUserMessageId = "de.tkmsg.lastUserMessage"

    // RPC methods
    const val WEBSERVICE_METHODE_NAME_REQUEST_CAMERALIST = "reqCamList"
    const val WEBSERVICE_METHODE_NAME_REQUEST_IMAGE = "reqImage"
    const val WEBSERVICE_METHODE_NAME_REQUEST_IMAGELIST = "reqImageList"
    const val WEBSERVICE_METHODE_NAME_REQUEST_CONFIG = "reqConfig"
    const val WEBSERVICE_METHODE_NAME_DELETE_IMAGE = "delImage"
    const val WEBSERVICE_METHODE_NAME_TAKE_SNAPSHOT = "takeSnapshot"
    const val WEBSERVICE_METHODE_NAME_SWITCH_LIGHT = "switchLight"
    const val WEBSERVICE_METHODE_NAME_SET_PUSH_NOTIFICATION_TOKEN = "setPushNotificationToken"
    const val WEBSERVICE_METHODE_NAME_REQUEST_DOORLIST = "reqDoorList"
    const val WEBSERVICE_METHODE_NAME_REQUEST_SERVER_VERSION = "reqServerVersion"
    const val WEBSERVICE_METHODE_NAME_REQUEST_NONCE_WITH_HARDWARE_ID = "reqNonce2"
    const val WEBSERVICE_METHODE_NAME_OPEN_DOOR_WITH_NONCE = "openDoor2"
    const val WEBSERVICE_METHODE_NAME_REQUEST_VIDEO_STREAM = "reqVideoStream"
    const val WEBSERVICE_METHODE_NAME_STOP_VIDEO_STREAM = "stopVideoStream"
    const val WEBSERVICE_METHODE_NAME_RPC_PING = "rpcPing"
    const val WEBSERVICE_METHODE_NAME_LOGOUT = "logout"

    const val WEBSERVICE_METHODE_NAME_REQUEST_ACCOUNT_IN_USE = "accountInUse"
    const val WEBSERVICE_METHODE_NAME_REQUEST_SECRET = "reqSecret"


    const val REQUEST_CODE_BOX_FINDER = 0

    const val ENCODING_UTF8 = "UTF-8"

    /**
     * This value is fractional, so it is typed Double; callers that need a Long or an Int must
     * convert it.
     */
    const val CALL_TIMEOUT = 7.5

    const val BUILD_TYPE_DEBUG = "debug"

    const val BUILD_TYPE_RELEASE = "release"


    /**
     * Name of the PJSUA2 native library.
     */
    const val kNativeLibPJSUA2 = "pjsua2"

    /**
     * Name of the shared C++ STL native library.
     */
    const val kNativeLibSTLShared = "c++_shared"

    /**
     * key for extra data to show/set the current path
     */
    const val INTENT_KEY_CURRENT_PATH  = "currentPath"
    /**
     * The sending and receiving screens must use the same constant, or the extra is not found and
     * reads as absent.
     */
    const val INTENT_KEY_IP_ADDRESS  = "ipAddress"
}
