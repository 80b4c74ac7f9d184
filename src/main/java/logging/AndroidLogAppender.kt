/*
 * Sends each entry to logcat at a matching priority, appending any stack trace to the message;
 * DEBUG, ALL and NONE all go to debug.
 */
package logging

import android.util.Log

class AndroidLogAppender : LoggerAppender {

    override fun append(name: String, level: Level, message: String, throwable: Throwable?) {
        val displayText = throwable?.let { message + "\n" + Log.getStackTraceString(it) } ?: message
        when (level) {
            Level.ERROR -> Log.e(name, displayText)

            Level.WARN -> Log.w(name, displayText)

            Level.INFO -> Log.i(name, displayText)

            else -> Log.d(name, displayText)
        }
    }
}
