/*
 * Sets up process-wide services when the app starts: logging, foreground tracking, a connectivity
 * receiver and a repeating heartbeat broadcast, and it then applies the log level saved in
 * preferences. The companion object holds shared state that other code reaches statically,
 * including the application instance, the logger and the alarm objects. The heartbeat is built in
 * a fixed order: setupFcmHeartBeat registers a receiver for HEARTBEAT_ACTION, creates the
 * PendingIntent, gets the AlarmManager and finally calls setHeartbeatAlarm.
 */
package de.cytevex.tkm

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import de.cytevex.tkm.network.push.HeartbeatBroadcastReceiver
import de.cytevex.tkm.util.ConnectionChangeReceiver
import de.cytevex.tkm.util.Foreground
import de.cytevex.tkm.util.TKMConstants
import de.tw.kotlinutils.boolean
import de.tw.kotlinutils.int

import logging.FileLogger
import logging.Level
import logging.LoggerFactory

class TKMApp : Application(), Foreground.Listener {
    private val log = logger.getLoggerKt(javaClass)
    private val prefs by lazy { getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE) }


    override fun onCreate() {
        super.onCreate()
        // Assigned first because appContext and toggleLogManagment read instance, and reading this
        // lateinit before it is set throws.
        instance = this
        // Starts at DEBUG so that startup gets logged; handleLogLevel, called last, then replaces
        // this with the stored level.
        logger.android()
                .withLevel(Level.DEBUG)
                .addAppender(fileLogger)
        Foreground.init(this)
        Foreground.get().addListener(this)
        registerConnectionChangeReceiver()
        setupFcmHeartBeat()
        handleLogLevel()
    }

    private fun registerConnectionChangeReceiver() {
        IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        }.also {
            applicationContext.registerReceiver(ConnectionChangeReceiver(), it)
        }
    }

    private fun handleLogLevel() {
        // Falls back to the ERROR ordinal when no value has been stored yet.
        val storedLogLevel by prefs.int(Level.ERROR.ordinal, "LogLevel")
        val logMngmt by prefs.boolean(false, "logManagement")
        logManagerEnabled = logMngmt
        // the stored value is the index of the chosen level: ALL, DEBUG, INFO, WARN, ERROR, NONE
        when (storedLogLevel) {
            Level.ALL.ordinal -> {
                setLogLevel(Level.ALL)
            }
            Level.DEBUG.ordinal -> setLogLevel(Level.DEBUG)
            Level.INFO.ordinal -> setLogLevel(Level.INFO)
            Level.WARN.ordinal -> setLogLevel(Level.WARN)
            Level.ERROR.ordinal -> setLogLevel(Level.ERROR)
            Level.NONE.ordinal -> {
                setLogLevel(Level.NONE)
            }
            else -> setLogLevel(Level.ERROR)
        }
    }

    private fun setupFcmHeartBeat() {
        // register broadcast receiver for heartbeat
        IntentFilter().apply {
            addAction(HEARTBEAT_ACTION)
        }.also {
            registerReceiver(HeartbeatBroadcastReceiver(), it)
        }
        val intent = Intent(HEARTBEAT_ACTION).apply {
            flags = Intent.FLAG_RECEIVER_FOREGROUND or Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        }

        // Request code 5 together with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for
        // this intent, so only the newest one stays live.
        fcmKeepAlivePendingIntent = PendingIntent.getBroadcast(
                appContext, 5, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )
        alarmManager = getSystemService(AlarmManager::class.java)
        setHeartbeatAlarm()
    }

    override fun onBecameForeground() {
    }

    override fun onBecameBackground() {
    }


    companion object {
        const val HEARTBEAT_ACTION = "cytevex.tkmApp.heartbeat.keepAlive"
        val appContext: Context get() = instance.applicationContext
        val logger: LoggerFactory
        val fileLogger: FileLogger
        var rxValue: Long? = null
        var txValue: Long? = null
        var rxLevel: Float? = null
        var txLevel: Float? = null
        var rxValueD: Long? = null
        var txValueD: Long? = null
        var rxLevelD: Float? = null
        var txLevelD: Float? = null

        init {
            // Runs once, when the companion is first touched, and loads the shared STL library
            // before PJSUA2.
            System.loadLibrary(TKMConstants.kNativeLibSTLShared)
            System.loadLibrary(TKMConstants.kNativeLibPJSUA2)

            logger = LoggerFactory()
            fileLogger = FileLogger()
        }

        private lateinit var instance: TKMApp
        private lateinit var fcmKeepAlivePendingIntent: PendingIntent
        private lateinit var alarmManager: AlarmManager

        var logManagerEnabled: Boolean = false

        fun setLogLevel(level: Level): LoggerFactory {
            return logger.withLevel(level)
        }

        fun toggleLogManagment() {
            var logMngmt: Boolean by instance.prefs.boolean(false, "logManagement")
            // Stores the inverse of the in-memory flag in preferences and copies it back, so false
            // becomes true in both places.
            logMngmt = !logManagerEnabled
            logManagerEnabled = logMngmt
        }

        fun setHeartbeatAlarm() {

            // Sets a one-shot alarm 240000 ms (four minutes) ahead. It needs setupFcmHeartBeat to
            // have set alarmManager and fcmKeepAlivePendingIntent first. setAndAllowWhileIdle lets
            // the alarm fire even while the device is idle.
            val alarmTime = System.currentTimeMillis() + 240000
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    alarmTime,
                    fcmKeepAlivePendingIntent
            )
        }


    }


}
