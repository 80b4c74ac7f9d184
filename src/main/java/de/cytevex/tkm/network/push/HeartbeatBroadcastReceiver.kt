/*
 * On each alarm delivery, logs, sends two fixed heartbeat broadcasts, then asks TKMApp to schedule
 * the next alarm, so the receiver re-arms itself and keeps firing in a loop.
 */
package de.cytevex.tkm.network.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import de.cytevex.tkm.TKMApp

import logging.Level

/**
 * BroadcastReceiver that sends heartbeat broadcasts to keep FCM alive
 */
class HeartbeatBroadcastReceiver : BroadcastReceiver() {
    private val log = TKMApp.logger.getLoggerKt(javaClass)

    /**
     * Both intents are built once per receiver instance and reused for every broadcast; they carry
     * only an action string.
     */
    private val fcmHeartBeatIntent = Intent("com.google.android.intent.action.GTALK_HEARTBEAT")
    private val mcsHeartBeatIntent = Intent("com.google.android.intent.action.MCS_HEARTBEAT")

    override fun onReceive(context: Context, intent: Intent) {
        log.doLogFormatted(Level.DEBUG, "FCM keep alive receiver", null)
        broadcastIntents(context)
        //restart on next cycle
        TKMApp.setHeartbeatAlarm()
    }

    private fun broadcastIntents(context: Context) {
        log.doLogFormatted(Level.DEBUG, "Sending heart beat to keep FCM alive", null)
        context.sendBroadcast(fcmHeartBeatIntent)
        context.sendBroadcast(mcsHeartBeatIntent)
    }

}
