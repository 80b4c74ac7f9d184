package de.jalnotia.sipuseragent

import de.cytevex.tkm.TKMApp

import logging.Level

import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter

/**
 * Forwards every pjsip log entry at DEBUG, whatever its pjsip level was.
 */
class TFLogWriter : LogWriter() {
    val log = TKMApp.logger.getLoggerKt(javaClass)

    /**
     * Log callback to write to platform specific logging
     * device, say file and/or system console.
     *
     * @param entry    Log entry to be written.
     */
    override fun write(entry: LogEntry) {
        log.doLogFormatted(Level.DEBUG, entry.msg, null)
    }
}
