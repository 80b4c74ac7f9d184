/*
 * Shows and clears the app's status-bar notifications for an incoming call and for a call that is
 * still active. On Android O and later, each notification is posted to a channel: for incoming
 * calls, the channel ID is the prefix plus the selected ringtone file name. Channel creation must
 * happen before notify, because a notification posted to a channel ID that does not exist is not
 * shown. The show methods return the fixed notification ID they used, and that ID is later passed
 * to cancelPendingNotification.
 */
package de.cytevex.tkm.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.util.RingtoneHelper
import de.jalnotia.sipuseragent.TFCall
import logging.Level

object NotificationAssistant {
    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    /**
     * Public so that other code can build or recognise channel IDs. The incoming-call channels
     * append a ringtone file name to this prefix, and the info channel appends ".info".
     */
    const val NOTIFICATION_CHANNEL_ID_PREFIX = "de.cytevex.sg"

    private const val NOTIFICATION_CHANNEL_NAME_INFO = "Cytevex SG"
    /**
     * Both channel kinds share one display name, so they appear under the same label in the system
     * settings.
     */
    private const val NOTIFICATION_CHANNEL_NAME = NOTIFICATION_CHANNEL_NAME_INFO
    private const val NOTIFICATION_CHANNEL_ID_INFO = "$NOTIFICATION_CHANNEL_ID_PREFIX.info"
    /**
     * The two IDs differ, so the incoming-call notification and the info notification can be shown
     * at the same time. Posting again with the same ID replaces the earlier notification.
     */
    private const val NOTIFICATION_ID_INCOMING = 31415
    private const val NOTIFICATION_ID_INFO = 314159

    /**
     * In Android vibration pattern order: wait 0 ms, vibrate 200 ms, pause 500 ms.
     */
    private val vibrationPattern = longArrayOf(0, 200, 500)


    // Returns the Notification ID, user must remember this for clearing later
    fun showIncomingCallNotification(callIntent: Intent, callType: TFCall.CallType): Int {
        val selectedSound = RingtoneHelper.getSelectedRingtoneInfo()
        // The sound of a channel cannot be changed by the app once the channel exists. Keying the
        // channel on the ringtone file name gives each ringtone its own channel, so a newly chosen
        // sound takes effect. For example, "bell.mp3" gives "de.cytevex.sg.bell.mp3".
        val channelId = "$NOTIFICATION_CHANNEL_ID_PREFIX.${selectedSound.fileName}"

        val notificationManager = TKMApp.appContext.getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, so settings the user changed on an
            // existing channel are kept.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val notificationChannel = createNotificationChannel(selectedSound.fileName)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
        val builder = buildNotification(channelId, callIntent, callType)
        notificationManager.notify(NOTIFICATION_ID_INCOMING, builder.build())

        log.doLogFormatted(Level.INFO, "Incoming call: show user notification", null)

        return NOTIFICATION_ID_INCOMING
    }

    private fun buildNotification(channelId: String, callIntent: Intent, callType: TFCall.CallType): NotificationCompat.Builder {
        val ctx = TKMApp.appContext
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so
        // the latest callIntent extras are delivered.
        val pendingIntent = PendingIntent.getActivity(ctx, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val isStoreyCall = (callType == TFCall.CallType.StoreyCall)
        var ticker = ctx.getString(R.string.incomingCallNotificationText)
        if (isStoreyCall) {
            ticker = ctx.getString(R.string.notification_text_storeycall)
        }
        val builder = NotificationCompat.Builder(TKMApp.appContext, channelId)
            .setSmallIcon(R.drawable.ic_app_status_bar_icon_24dp)
            .setColor(Color.WHITE)
            .setContentTitle(ctx.getString(R.string.incomingCallNotificationTitle))
            .setContentText(ticker)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or
                    NotificationCompat.DEFAULT_LIGHTS)
            .setSound(RingtoneHelper.getSelectedRingtoneUri(true))
            .setLights(Color.YELLOW, 1000, 1000)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Storey calls get no content intent, so tapping the notification opens nothing. A missing
        // CALL_TYPE extra gives null, which differs from CALL_TYPE_STOREY, so the content intent is
        // set.
        val extraData = callIntent.getStringExtra(CallControlFragment.CALL_TYPE)
        if (extraData != CallControlFragment.CALL_TYPE_STOREY) {
            builder.setContentIntent(pendingIntent)
        }
        return builder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(selectedRingtoneName: String?): NotificationChannel {
        // This must produce the same string as showIncomingCallNotification, or the notification
        // is posted to a channel that was never created. A null name yields the literal suffix
        // "null".
        val channelId = "$NOTIFICATION_CHANNEL_ID_PREFIX.$selectedRingtoneName"
        val notificationChannel = NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.YELLOW
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = vibrationPattern

        notificationChannel.importance = NotificationManager.IMPORTANCE_HIGH
        notificationChannel.setSound(RingtoneHelper.getSelectedRingtoneUri(true), null)
        return notificationChannel
    }

    fun cancelPendingNotification(notificationId: Int) {
        // Cancelling an ID that is not currently shown does nothing.
        val notificationManager = TKMApp.appContext.getSystemService(NotificationManager::class.java)!!
        notificationManager.cancel(notificationId)
    }

    fun showCallInfoNotification(): Int {
        val notificationManager = TKMApp.appContext.getSystemService(NotificationManager::class.java)!!
        // Unlike the incoming-call path, this creates the channel on every call. Re-creating an
        // existing channel ID does not reset its importance or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = createNotificationChannelInfo()
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val builder = buildInfoNotification()
        notificationManager.notify(NOTIFICATION_ID_INFO, builder.build())

        log.doLogFormatted(Level.INFO, "Incoming call: call active, app is in Background, show call info notification", null)

        return NOTIFICATION_ID_INFO
    }

    private fun buildInfoNotification(): NotificationCompat.Builder {
        val ctx = TKMApp.appContext
        // Request code 3 keeps this PendingIntent separate from the incoming-call one, which uses
        // code 0.
        val pendingIntent = PendingIntent.getActivity(ctx, 3, ControlActivity.infoCallIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(TKMApp.appContext, NOTIFICATION_CHANNEL_ID_INFO)
            .setSmallIcon(R.drawable.ic_annehmen_black_n_56dp)
            .setContentIntent(pendingIntent)
        return builder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannelInfo(): NotificationChannel {
        // IMPORTANCE_LOW means the info notification makes no sound and does not pop up.
        val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID_INFO, NOTIFICATION_CHANNEL_NAME_INFO, NotificationManager.IMPORTANCE_LOW)
        return notificationChannel
    }
}
