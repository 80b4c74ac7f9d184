/*
 * Exercises the log screen. Two lines are logged before the screen opens, the screen is recreated
 * after showing them, and the list must show the newer line above the older. It then picks the
 * debug level, which must reach both the logger and the shared preferences. Finally it sends the
 * logs twice: first with no app for mailto, which shows a dialog, then with a mail composer
 * registered, which receives a SENDTO intent whose stream is a zip of every .log file.
 */
package de.cytevex.tkm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.util.zip.ZipFile
import logging.Level
import logging.ShowLogListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 17: the log screen: lines, level, sending the zipped logs. */
@RunWith(RobolectricTestRunner::class)
class LogScreenTest : GatewayTest() {
    @Test
    fun linesNewestFirstLevelStoredAndLogsSentOrTheNoMailDialog() {
        Host.loggedIn(gateway)
        val log = TKMApp.logger.getLoggerKt("LogScreenTest")
        log.doLogFormatted(Level.ERROR, "older line")
        log.doLogFormatted(Level.ERROR, "newer line")
        val controller = Robolectric.buildActivity(ShowLogListActivity::class.java).setup()
        controller.get().findViewById<Button>(R.id.showLog).performClick()
        Host.run(200)
        val screen = controller.recreate().get() // turned while the lines are shown
        Host.run(200)
        // Reads each adapter item's toString. The lines end with the logged text, so endsWith
        // finds them whatever prefix the log format adds.
        val lines = screen.findViewById<ListView>(android.R.id.list).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        // The newer line must have the lower index, because the list shows newest first.
        assertTrue(lines.indexOfFirst { it.endsWith("newer line") } < lines.indexOfFirst { it.endsWith("older line") })

        screen.findViewById<Button>(R.id.loggingDebug).performClick()
        assertEquals(Level.DEBUG, TKMApp.logger.level)
        // The level is stored by its ordinal under LogLevel. The default of -1 makes a missing
        // entry fail the check.
        assertEquals(Level.DEBUG.ordinal, screen.getSharedPreferences("de.jalnotia.sipuseragent.userdata", Context.MODE_PRIVATE).getInt("LogLevel", -1))

        val send = screen.findViewById<Button>(R.id.sendLog)
        // The send button may start disabled, so the click waits until it is enabled.
        Host.waitUntil { send.isEnabled }
        send.performClick()
        Host.run(200)
        // No activity handles SENDTO yet, so the screen shows its no-mail message instead of
        // sending.
        assertEquals(screen.getString(R.string.send_logging_not_msg), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(screen.packageManager).addActivityIfNotPresent(mail)
        // Registers a composer for SENDTO with the mailto scheme and the default category, so that
        // such an intent now resolves to it.
        shadowOf(screen.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        send.performClick()
        // Drains the started activities up to the SENDTO one; first throws if none was started.
        val sent = generateSequence { shadowOf(screen).nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
        val zip = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://de.cytevex.sg.fileprovider/logs/zip/logData.zip", zip.toString())
        // Compares the entry names in the zip on disk with the .log files in filesDir/logs, both
        // sorted, so the zip holds every log file and nothing else.
        val entries = ZipFile(File(screen.filesDir, "logs/zip/logData.zip")).use { z -> z.entries().toList().map { it.name } }
        assertEquals(File(screen.filesDir, "logs").list()!!.filter { it.endsWith(".log") }.sorted(), entries.sorted())
    }
}
