/*
 * Handles Firebase push messages and new registration tokens. A message with a non-empty data
 * payload is treated as an incoming call. If ServiceConnectionManager is not yet initialized, the
 * app is started at ControlActivity. Otherwise the existing connection is validated. Messages
 * without data are only logged here. New tokens go to InHomeDataManager before the base class sees
 * them.
 */
package de.cytevex.tkm.network.push

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.util.ServiceConnectionManager
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.connection.ConnectionValidator

import logging.Level

/**
 * Service to handle Firebase Push Notifications
 */
class SGFirebaseMessagingService : FirebaseMessagingService() {

    val log = TKMApp.logger.getLoggerKt(javaClass)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        log.doLogFormatted(
                Level.DEBUG,
                "Firebase Message From: " + remoteMessage.from +
                        ", type " + remoteMessage.messageType +
                        ", notification: " + remoteMessage.notification +
                        ", prio: " + remoteMessage.originalPriority  +
                        ", " + remoteMessage.priority,
                null
        )
        // Only the data map decides whether a call is signalled; the notification part of the
        // message plays no role in this check.
        if (remoteMessage.data.isNotEmpty()) {
            log.doLogFormatted(Level.DEBUG, "Message data payload: " + remoteMessage.data, null)
            log.doLogFormatted(Level.INFO, "Incoming call: received push, trigger Notification or show Call Fragment", null)
            showNotificationOnPushReceived()
        }
    }

    override fun onNewToken(token: String) {
        // Sends the token to the gateway before calling super.
        InHomeDataManager.instance.setPushNotificationToken(token)
        super.onNewToken(token)
    }

    private fun showNotificationOnPushReceived() {
        //no ServiceConnectionManager Instance?
        if (!ServiceConnectionManager.isInitialized) {
            //start app including connect
            val intent = Intent(TKMApp.appContext, ControlActivity::class.java)
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            TKMApp.appContext.startActivity(intent)
        } else {
            ConnectionValidator().validateConnection(true)
        }
    }
}
