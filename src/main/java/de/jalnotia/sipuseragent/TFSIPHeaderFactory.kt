/*
 * Translates call media and call type values to and from the custom X-Media and X-Calltype SIP
 * header strings. Outgoing, an enum pair becomes a string map, which createSIPHeaderVectorFromMap
 * turns into pjsua2 headers. Incoming, getCallHeaderFromCallParam scans the raw message text into
 * a map that getCallType, getMediaType and getUid read back. The header names serve as the map
 * keys in every step, so the names must match exactly across these methods.
 */
package de.jalnotia.sipuseragent

import android.util.Log
import de.cytevex.tkm.TKMApp
import logging.Level
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.SipHeader
import org.pjsip.pjsua2.SipHeaderVector

class TFSIPHeaderFactory {
    private val instanceLog = TKMApp.logger.getLoggerKt(this::class.java)
    companion object {
        // Companion logger used by the parsing methods below to trace the header value and the
        // result chosen.
        private val log = TKMApp.logger.getLoggerKt(this::class.java)
        // Writes one short code for each known value; any other enum value falls to an else branch
        // and adds no key. The codes are the ones getMediaType and getCallType recognise, so Video
        // with DoorCall gives {X-Media=v, X-Calltype=doorcall}, which parses back to the same
        // pair.
        fun headerWithMediaTypeAndCallType(mediaType: TFCall.MediaType, callType: TFCall.CallType): MutableMap<String, String> {
            val header: MutableMap<String, String> = mutableMapOf()
            when(mediaType) {
                TFCall.MediaType.AudioVideo ->  header["X-Media"] = "av"
                TFCall.MediaType.Audio -> header["X-Media"] = "a"
                TFCall.MediaType.Video -> header["X-Media"] = "v"
                TFCall.MediaType.None -> header["X-Media"] = "n"
                else -> {}
            }
            when (callType) {
                TFCall.CallType.DoorCall -> header["X-Calltype"] = "doorcall"
                TFCall.CallType.InternalCall -> header["X-Calltype"] = "internalcall"
                TFCall.CallType.StoreyCall -> header["X-Calltype"] = "storeycall"
                TFCall.CallType.Standard -> header["X-Calltype"] = "standard"
                else -> {}
            }
            return header
        }
        // A null map, or one without an X-Calltype key, gives Unknown.
        fun getCallType(header : Map<String, String>?) : TFCall.CallType {
            if(header == null) {
                return TFCall.CallType.Unknown
            } else if(header["X-Calltype"] != null) {
                log.doLogFormatted(Level.DEBUG, "X-Calltype: "+ header["X-Calltype"])
                when {
                    // Matching ignores case and looks for a substring, trying the names in this
                    // order, so a value of 'Front DoorCall' yields DoorCall.
                    header["X-Calltype"]!!.lowercase().contains("doorcall") -> {
                        log.doLogFormatted(Level.DEBUG, "CallType.DoorCall")
                        return TFCall.CallType.DoorCall
                    }
                    header["X-Calltype"]!!.lowercase().contains("standard") -> {
                        log.doLogFormatted(Level.DEBUG, "CallType.StandardCall")
                        return  TFCall.CallType.Standard
                    }
                    header["X-Calltype"]!!.lowercase().contains("internalcall") -> {
                        log.doLogFormatted(Level.DEBUG, "CallType.InternalCall")
                        return TFCall.CallType.InternalCall
                    }
                    header["X-Calltype"]!!.lowercase().contains("storeycall") -> {
                        log.doLogFormatted(Level.DEBUG, "CallType.StoreyCall")
                        return TFCall.CallType.StoreyCall
                    }
                    else -> {
                        log.doLogFormatted(Level.DEBUG, "CallType.Unknown")

                        return TFCall.CallType.Standard
                    }
                }
            }
            return TFCall.CallType.Unknown
        }
        // A null map, or one without an X-Media key, gives Unknown.
        fun getMediaType(header: Map<String, String>?) : TFCall.MediaType {
            if(header == null) {
                return TFCall.MediaType.Unknown
            } else if(header["X-Media"] != null) {
                log.doLogFormatted(Level.DEBUG, "X-Media: "+ header["X-Media"])
            when {
                    // 'av' is tested before 'a' and 'v' because it contains both letters; with the
                    // order swapped, 'av' would parse as Audio.
                    header["X-Media"]!!.lowercase().contains("av") -> {
                        log.doLogFormatted(Level.DEBUG, "MediaType.AudioVideo")
                        return TFCall.MediaType.AudioVideo
                    }
                    header["X-Media"]!!.lowercase().contains("a") -> {
                        log.doLogFormatted(Level.DEBUG, "MediaType.Audio")
                        return TFCall.MediaType.Audio
                    }
                    header["X-Media"]!!.lowercase().contains("v") -> {
                        log.doLogFormatted(Level.DEBUG, "MediaType.Video")
                        return TFCall.MediaType.Video
                    }
                    header["X-Media"]!!.lowercase().contains("n") -> {
                        log.doLogFormatted(Level.DEBUG, "MediaType.None")
                        return TFCall.MediaType.None
                    }
                    else -> return TFCall.MediaType.Unknown
                }
            }
            return TFCall.MediaType.Unknown
        }
        // build a SipHeaderVector with the X-Media and X-Calltype headers of the map
        fun createSIPHeaderVectorFromMap(callHeader: Map<String, String>?): SipHeaderVector? {
            // A null map yields no vector at all rather than an empty one.
            if (callHeader == null) {
                return null
            }

            val sipHeaders = SipHeaderVector()
            val mediaValue = callHeader["X-Media"]
            val mediaHeader = SipHeader()
            mediaHeader.hName = "X-Media"
            mediaHeader.hValue = mediaValue
            // Both headers are added in this order, whether or not the map holds a value for them.
            sipHeaders.add(mediaHeader)
            val callTypeValue = callHeader["X-Calltype"]
            val callTypeHeader = SipHeader()
            callTypeHeader.hName = "X-Calltype"
            callTypeHeader.hValue= callTypeValue
            sipHeaders.add(callTypeHeader)

            return sipHeaders

        }

        // Returns the X-UID entry, or null when the key is absent.
        fun getUid(xHeaders: MutableMap<String, String>): String? {
            if(xHeaders == null || xHeaders["X-UID"] == null)
                return null
            return xHeaders["X-UID"]
        }

        // Builds the map from the raw message text; an entry is set only when a matching line has
        // a second colon-separated piece.
        fun getCallHeaderFromCallParam(prm: OnIncomingCallParam) : Map<String, String> {
            val headers = mutableMapOf<String, String>()
            Log.d("TAG", "rxData: " + prm.rdata.toString())
            val wholeMsg = prm.rdata.wholeMsg
            //split gesamter Nachricht an jedem Zeilenumbruch und iteriere über jede neue Zeile
            for (line in wholeMsg.split(Regex("\\r?\\n"))) {
                // Because of the else-if chain, a line containing several of these names is used
                // only for the first one tested, and a name counts wherever it appears in the
                // line.
                if (line.contains("X-Calltype")) {
                    // Only the piece between the first and second colon is kept, so 'X-Calltype:
                    // door:x' stores 'door'. Trailing empty pieces are dropped, so 'X-Calltype:'
                    // has no second piece and the line is skipped.
                    val header = line.split(Regex(":")).dropLastWhile { it.isEmpty() }
                    // Entferne führende und abschließende Leerzeichen
                    val doorCallMode = header.getOrNull(1)?.trim { it <= ' ' } ?: continue
                    headers["X-Calltype"] = doorCallMode
                }
                else if (line.contains("X-Media")){
                    val header = line.split(Regex(":")).dropLastWhile { it.isEmpty() }
                    val mediaType = header.getOrNull(1)?.trim { it <= ' ' } ?: continue
                    headers["X-Media"] = mediaType
                }
                else if (line.contains("X-UID")) {
                    val header = line.split(Regex(":")).dropLastWhile { it.isEmpty() }
                    // Entferne führende und abschließende Leerzeichen
                    val uid = header.getOrNull(1)?.trim { it <= ' ' } ?: continue
                    headers["X-UID"] = uid
                }
                // the Subject line is also taken as the call type
                else if (line.contains("Subject")){
                    val header = line.split(Regex(":")).dropLastWhile { it.isEmpty() }
                    val callType = header.getOrNull(1)?.trim { it <= ' ' } ?: continue
                    // A later X-Calltype or Subject line overwrites an earlier value, so the last
                    // such line in the message wins.
                    headers["X-Calltype"] = callType

                }
            }
            return headers
        }

    }
}
