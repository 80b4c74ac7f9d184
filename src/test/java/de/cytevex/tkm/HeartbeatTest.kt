/*
 * Fires the heartbeat alarm the app armed at start. Checks that it broadcasts both heartbeat
 * intents and arms itself again.
 */
package de.cytevex.tkm

import android.app.AlarmManager
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 21: the heartbeat alarm keeps the push connection alive. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    @Test
    fun theAlarmSendsBothHeartbeatsAndIsArmedAgainFourMinutesAhead() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(AlarmManager::class.java)
        val alarms = shadowOf(manager)
        val alarm = alarms.nextScheduledAlarm!!
        // Cancelling first leaves the re-armed alarm as the only scheduled one to read afterwards.
        manager.cancel(alarm.operation)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(sent.containsAll(listOf("com.google.android.intent.action.GTALK_HEARTBEAT", "com.google.android.intent.action.MCS_HEARTBEAT")))
        val next = alarms.nextScheduledAlarm!!
        // 240_000 ms is four minutes, and the 2 s margin covers the time the test itself took.
        assertTrue(Math.abs(System.currentTimeMillis() + 240_000 - next.triggerAtTime) < 2000)
    }
}
