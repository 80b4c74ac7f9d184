/*
 * Wraps a TFCall and exposes its state as read-only properties. Every getter reads through to the
 * wrapped call on each access, so values follow the live call rather than a snapshot. The
 * Confirmed, Early and Disconnected invite states map to isConfirmed, isEarly and isEnded.
 */
package de.cytevex.tkm.model

import de.cytevex.tkm.model.video.VideoStream
import de.jalnotia.sipuseragent.CallInviteState
import de.jalnotia.sipuseragent.TFCall

class InHomeCall(private val tfcall: TFCall) {
    fun isConfirmed(): Boolean {
        return tfcall.inviteState === CallInviteState.Confirmed
    }

    val isEarly: Boolean
        get() = tfcall.inviteState === CallInviteState.Early
    val id: String
        get() = tfcall.id.toString()
    val isStoreyCall: Boolean
        get() = tfcall.callType === TFCall.CallType.StoreyCall
    val callType: TFCall.CallType
        get() = tfcall.callType
    val isEnded: Boolean
        get() = tfcall.inviteState === CallInviteState.Disconnected
    val number: String
        get() = tfcall.number
    val videoStream: VideoStream?
        get() = tfcall.videoStream
    val inviteState: CallInviteState
        get() = tfcall.inviteState
    val name: String
        get() = tfcall.name
    val isIncoming: Boolean
        get() = tfcall.isIncoming

    /**
     * Two wrappers are equal when they wrap equal TFCall objects. This matches hashCode, so
     * separate wrappers of one call can serve as the same set or map key.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is InHomeCall && other.tfcall == tfcall
    }

    override fun hashCode(): Int {
        return tfcall.hashCode()
    }

    /**
     * Returns the wrapped call itself, so changes made through it show up in this wrapper.
     */
    fun callForDataManager(): TFCall {
        return tfcall
    }
}
