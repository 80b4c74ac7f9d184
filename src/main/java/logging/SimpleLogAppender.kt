/*
 * Prints each log entry's level, name and message to stdout, plus any stack trace.
 */
package logging

class SimpleLogAppender : LoggerAppender {
    override fun append(name: String, level: Level, message: String, throwable: Throwable?) {
        println("$level $name --> $message")
        throwable?.printStackTrace()
        println()
    }
}
