/*
 * Wraps a pjsua2 call with app-level state: caller name and number parsed from the remote URI, a
 * simplified invite state and custom headers. onCallState forwards the call to TFSIPUserAgent,
 * while refreshInfos pulls native CallInfo, maps the pjsip invite state and reparses name and
 * number only when the remote URI has changed. If the native info can no longer be read, the call
 * is flagged as ended, and isCallFinished reports that flag alongside the Disconnected state.
 * onCallMediaState connects each active or remotely held audio stream to the sound devices at the
 * tx and rx levels given to the constructor. Equality and hashing use only the pjsua call id.
 */
package de.jalnotia.sipuseragent

import android.util.Log

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.video.VideoStream

import java.net.URLDecoder
import java.util.HashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

import logging.Level

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallInfo
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsua_call_media_status

/**
 * txSetting and rxSetting are the transmit and receive levels applied to each audio stream in
 * onCallMediaState.
 */
class TFCall(
        acc: Account,
        private val pjsua_call_id: Int,
        private val txSetting: Float,
        private val rxSetting: Float) : Call(acc, pjsua_call_id) {

    private val log = TKMApp.logger.getLoggerKt(javaClass)

    var videoStream: VideoStream? = null
    var connectDuration: Int = 0
        private set
    var number: String = ""
    var name: String = ""
    var callType = CallType.Unknown
    var isIncoming: Boolean = false
    /**
     * A DECLINE hangs up only while this is true; answerWithStatus clears it when it does, so a
     * second DECLINE sends nothing.
     */
    var activePjsua: Boolean = false

    private var remoteUri = ""
    /**
     * Remote URI of the last parse, so the same URI is not parsed twice.
     */
    private var parsedRemoteUri = ""

    private var headers: Map<String, String>? = null

    /**
     * Set once native info can no longer be read, and never cleared.
     */
    private var callMarkedAsEnded = false

    var inviteState = CallInviteState.Null
        /**
         * Every change is logged before it is stored.
         */
        private set(nextState) {
            log.doLogFormatted(Level.DEBUG, "set invite state to ${nextState.name}", null);
            field = nextState;
        }

    val isCallFinished: Boolean
        get() = inviteState == CallInviteState.Disconnected || callMarkedAsEnded

    enum class MediaType {
        Audio,
        Video,
        AudioVideo,
        None,
        Unknown,
    }

    enum class CallType {
        InternalCall,
        DoorCall,
        StoreyCall,
        Standard,
        Unknown,
    }

    /**
     * Ringing replies 180 and OK replies 200 through answer; DECLINE hangs up with 486 Busy Here.
     * The calling thread is registered before any pjsua2 call is made.
     */
    fun answerWithStatus(callStatus: CallStatus) {
        TFSIPUserAgent.registerThreadIfNecessary()
        val prm = CallOpParam()
        Log.d("ATA", "answer with call " + name + " status " + callStatus.name)
        when (callStatus) {
            CallStatus.Ringing -> {
                prm.statusCode = pjsip_status_code.PJSIP_SC_RINGING
                this.answer(prm)
            }
            CallStatus.OK -> {
                prm.statusCode = pjsip_status_code.PJSIP_SC_OK
                this.answer(prm)
            }

            CallStatus.DECLINE -> {
                if (activePjsua) {
                    prm.statusCode = pjsip_status_code.PJSIP_SC_BUSY_HERE
                    activePjsua = false
                    this.hangup(prm)
                }
            }

            CallStatus.Trying -> {
            }
            else -> {
            }
        }

    }

    private fun refreshInfosWithInfo(callInfo: CallInfo) {
        remoteUri = callInfo.remoteUri
        // remoteUri must be set before parsing, because the parse compares it with
        // parsedRemoteUri.
        setInviteStateWithPJState(callInfo.state);
        parseNumberAndNameFromInfoNew()
    }

    /**
     * Two TFCalls are equal when their pjsua call ids match; other types defer to the base class
     * equals.
     */
    override fun equals(other: Any?): Boolean {

        if (other == null) {
            return false
        }
        if (other is TFCall) {
            return other.pjsua_call_id == this.pjsua_call_id
        } else {
            return super.equals(other)
        }
    }

    // Built from the call id alone, as equals compares only that.
    override fun hashCode(): Int {
        return pjsua_call_id
    }

    /**
     * On the first call parsedRemoteUri is empty, so parsing goes ahead; after that it is skipped
     * while the cached remoteUri is unchanged. The regexes below read info.remoteUri from native
     * code, not the cached field.
     */
    private fun parseNumberAndNameFromInfoNew() {
        if (parsedRemoteUri.length == 0) {
            log.doLogFormatted(Level.DEBUG, "No Remote Info Parsed yet", null);
        } else if (parsedRemoteUri == remoteUri) {
            return;
        }

        if (remoteUri.length == 0) {
            name = ""
            number = ""
            log.doLogFormatted(Level.DEBUG, "No Remote info found.", null);
            return
        }

        // Takes a quoted display name only if a space follows somewhere after it: "Door"
        // <sip:12@h> gives Door here, while "Door"<sip:12@h> does not match and only the next
        // pattern finds it.
        var re = Pattern.compile("\"(.*?)\".*?\\ ")
        var m: Matcher;
        var nameBefore = "";
        var nameAfter = "";
        var number = "";

        // When find fails, group throws, and the catch leaves the value empty.
        try {
            m = re.matcher(info.remoteUri)
            m.find()
            nameBefore = m.group(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        re = Pattern.compile("\"(.*?)\"")
        try {
            m = re.matcher(info.remoteUri)
            m.find()
            nameAfter = m.group(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Takes the user part, so "Door" <sip:12@h> yields number 12.
        re = Pattern.compile("sip:(.*?)@")
        try {
            // Percent escapes are decoded before the user part is taken from sip:...@; a plus
            // stays a plus.
            m = re.matcher(URLDecoder.decode(info.remoteUri.replace("+", "%2B"), "UTF-8"))
            m.find()
            number = m.group(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fallbacks fill any gaps: the number comes from a quoted name, and the name comes from
        // the other pattern, then from the number. For <sip:12@h> with no quotes, both name and
        // number become 12.
        if (number.length == 0 && nameBefore.length != 0) {
            number = nameBefore
        }
        if (number.length == 0 && nameAfter.length != 0) {
            number = nameAfter
        }

        if (nameBefore.length == 0 && nameAfter.length != 0) {
            nameBefore = nameAfter
        }

        if (nameBefore.length == 0 && number.length != 0) {
            nameBefore = number
        }

        name = nameBefore
        this.number = number
        log.doLogFormatted(Level.DEBUG, "Parsed name: $name, number: $number", null);
        parsedRemoteUri = this.remoteUri;
    }


    fun refreshInfos() {
        // pjsua2 throws instead of returning null once the native call is destroyed
        val callInfo = try { getInfo() } catch (e: Exception) { null }

        if (callInfo != null) {
            this.refreshInfosWithInfo(callInfo)
        } else {
            // Without info the native call is treated as gone, so isCallFinished is true from now
            // on.
            markCallEnded()
        }
    }

    fun markCallEnded() {
        callMarkedAsEnded = true;
    }

    /**
     * Unlisted pjsip states, such as NULL and INCOMING, map to Null.
     */
    fun setInviteStateWithPJState(inviteState: pjsip_inv_state) {
        log.doLogFormatted(Level.DEBUG, "SIP invite state: $inviteState", null)

        if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            this.inviteState = CallInviteState.Calling;
        } else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            this.inviteState = CallInviteState.Early;
        } else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            this.inviteState = CallInviteState.Connecting;
        } else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            this.inviteState = CallInviteState.Confirmed;
        } else if (inviteState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            this.inviteState = CallInviteState.Disconnected;
        } else {
            this.inviteState = CallInviteState.Null;
        }
    }

    override fun onCallState(prm: OnCallStateParam) {
        // Passes only the call itself; prm is not used.
        TFSIPUserAgent.instance.onCallState(this)
    }

    override fun onCallMediaState(prm: OnCallMediaStateParam) {
        // Returns without touching any media once native info can no longer be read.
        val ci: CallInfo = try {
            info
        } catch (e: Exception) {
            return
        }

        val cmis = ci.media

        // i is a Long so it can go to getMedia directly; the vector is indexed with its Int value.
        var i = 0L
        val len = cmis.size()
        while (i < len) {
            val cmi = cmis[i.toInt()];
            // Only audio that is active or held by the remote side is connected; video and
            // inactive streams are skipped.
            if (cmi.type == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                val m = this.getMedia(i)

                val am = AudioMedia.typecastFromMedia(m)

                // Connect the call audio to the capture and playback devices
                try {
                    // Levels are applied before transmission starts, and any exception in this
                    // block is swallowed so the loop moves on to the next stream.
                    am.adjustTxLevel(txSetting)
                    am.adjustRxLevel(rxSetting)
                    val adm = TFSIPUserAgent.instance.endPoint.audDevManager()
                    adm.captureDevMedia.startTransmit(am)

                    am.startTransmit(adm.playbackDevMedia)
                } catch (err: Exception) {
                }
            }
            i++
        }
    }

    /**
     * Returns a new empty map until setAdditionalHeaders has been called.
     */
    fun getAdditionalHeaders(): Map<String, String> {
        return headers ?: HashMap();
    }

    fun setAdditionalHeaders(callHeader: Map<String, String>) {
        this.headers = callHeader;
    }
}
