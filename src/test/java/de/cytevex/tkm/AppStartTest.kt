/*
 * Checks what starting the app leaves behind without a stored login. Robolectric creates the
 * application before the test body runs, so its alarm and log files already exist. Then the
 * control screen is built, and the main looper runs until that screen starts the login screen.
 */
package de.cytevex.tkm

import android.app.AlarmManager
import android.content.Context
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.login.LoginActivityNew
import java.io.File
import logging.Level
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startLogsArmsHeartbeatAndOpensLoginWithoutStoredLogin() {
        val app = RuntimeEnvironment.getApplication()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        // The first alarm must be armed well ahead, more than 200 s from now.
        assertTrue(alarm!!.triggerAtTime > System.currentTimeMillis() + 200_000)
        TKMApp.logger.getLoggerKt("start").doLogFormatted(Level.ERROR, "logged at start")
        val logs = File(app.filesDir, "logs").listFiles()!!.joinToString { it.readText() }
        assertTrue(logs.contains("logged at start"))

        val activity = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        Host.run(500)
        // Drains every activity the control screen started, in order, so the login screen is found
        // even if others were started first.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.toString(), LoginActivityNew::class.java.name in started)
    }
}
