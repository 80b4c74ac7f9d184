package logging

/**
 * A named logger: entries at or above the factory's level go to each of its appenders.
 */
class LoggerImplementationKt(private val name: String, private val factory: LoggerFactory) {

    val isTraceEnabled: Boolean
        get() = factory.level == Level.ALL

    fun trace(message: String) {
        if (isTraceEnabled) doLogFormatted(Level.ALL, message)
    }

    fun doLogFormatted(level: Level, message: String, throwable: Throwable? = null) {
        if (!level.isLoggable(factory.level)) return
        factory.appenders.toList().forEach { it.append(name, level, message, throwable) }
    }
}
