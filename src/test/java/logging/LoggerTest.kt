package logging

import org.junit.Assert.assertEquals
import org.junit.Test

/** The level filter every log line of the app passes: at or above the level, to every appender; NONE silences all. */
class LoggerTest {
    @Test
    fun entriesBelowTheLevelAreDroppedAndNoneSilencesAll() {
        val seen = mutableListOf<String>()
        val appender = object : LoggerAppender {
            override fun append(name: String, level: Level, message: String, throwable: Throwable?) { seen.add("$name $level $message") }
        }
        val factory = LoggerFactory().withLevel(Level.WARN).addAppender(appender)
        val log = factory.getLoggerKt(LoggerTest::class.java)
        log.doLogFormatted(Level.INFO, "dropped")
        log.doLogFormatted(Level.ERROR, "kept")
        factory.withLevel(Level.NONE)
        log.doLogFormatted(Level.ERROR, "silenced")
        assertEquals(listOf("LoggerTest ERROR kept"), seen)
    }
}
