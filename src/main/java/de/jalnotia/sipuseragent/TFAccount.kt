/*
 * Wraps a pjsua2 account so its native callbacks reach the TFSIPUserAgent singleton, and keeps
 * incoming calls keyed by pjsua call id. onIncomingCall builds a TFCall with the agent's tx and rx
 * levels, hands it to the agent, then stores it in activeCalls. removeCall drops a call again, and
 * hasActiveCalls reports whether any remain. Registration-state and instant-message callbacks are
 * forwarded straight to the agent.
 */
package de.jalnotia.sipuseragent

import android.util.SparseArray

import de.cytevex.tkm.TKMApp

import logging.Level

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnInstantMessageParam
import org.pjsip.pjsua2.OnRegStateParam

class TFAccount(config: TFAccountConfig) : Account() {

    private val log = TKMApp.logger.getLoggerKt(javaClass)
    var cfg: TFAccountConfig = config

    private val activeCalls: SparseArray<TFCall> = SparseArray()

    /**
     * Reads regIsActive from the native account info; if that read throws, the error is logged and
     * the account is reported as not registered.
     */
    val isRegistered: Boolean
        get() {
            var isRegistered = false;
            try {
                isRegistered = info.regIsActive
            } catch (e: Exception) {
                log.doLogFormatted(Level.WARN, "info native failed", e)
            }
            return isRegistered
        }

    fun hasActiveCalls(): Boolean {
        return activeCalls.size() > 0
    }

    fun removeCall(callId: Int) {
        // Removing an unknown id does nothing; the check keeps the debug log to ids that were
        // tracked.
        if (activeCalls[callId] != null) {
            log.doLogFormatted(Level.DEBUG, "Removing call with ID: $callId", null)
            activeCalls.remove(callId)
        }
    }

    /**
     * Notification when account's registration state has changed.
     * @param prm Callback parameter.
     */
    override fun onRegState(prm: OnRegStateParam) {
        TFSIPUserAgent.instance.onRegState(prm)
    }

    /**
     * Notification on incoming call.
     *
     * @param prm Callback parameter.
     */
    override fun onIncomingCall(prm: OnIncomingCallParam) {
        log.doLogFormatted(Level.DEBUG, "onIncomingCall: " + prm.callId, null)
        try {
            val call = TFCall(this, prm.callId, TFSIPUserAgent.tx, TFSIPUserAgent.rx)
            log.doLogFormatted(Level.DEBUG, "Incoming call: $call", null)
            TFSIPUserAgent.instance.onIncomingCall(call, prm)
            // Stored only after the agent's handler returns; if building the call or the handler
            // throws, the call is logged and never tracked.
            activeCalls.put(prm.callId, call)
        } catch (e: Exception) {
            log.doLogFormatted(Level.WARN, "Call with ${prm.callId} not found.", e)
        }

    }

    override fun onInstantMessage(prm: OnInstantMessageParam) {
        log.doLogFormatted(Level.DEBUG, "onInstantMessage Received Instant Message: " + prm.msgBody, null)
        TFSIPUserAgent.instance.onInstantMessage(prm)
        // The agent sees the message before the base class handler runs.
        super.onInstantMessage(prm)
    }
}
