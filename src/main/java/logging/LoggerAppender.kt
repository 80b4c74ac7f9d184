/*
 * Contract for log sinks taking logger name, level, text and optional throwable.
 */
package logging

interface LoggerAppender {

    fun append(name: String, level: Level, message: String, throwable: Throwable?)

}
