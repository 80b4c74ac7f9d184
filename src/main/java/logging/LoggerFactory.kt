package logging

/**
 * Hands out named loggers that share this factory's level and appenders, so a new level or
 * appender applies at once to every logger already handed out.
 */
class LoggerFactory {
    var level: Level = Level.ALL
        private set
    internal val appenders = mutableListOf<LoggerAppender>()

    fun android(): LoggerFactory = addAppender(AndroidLogAppender())

    fun withLevel(level: Level): LoggerFactory {
        this.level = level
        return this
    }

    fun addAppender(appender: LoggerAppender): LoggerFactory {
        appenders.add(appender)
        return this
    }

    fun getLoggerKt(clazz: Class<*>): LoggerImplementationKt = getLoggerKt(clazz.simpleName)

    fun getLoggerKt(name: String): LoggerImplementationKt = LoggerImplementationKt(name, this)
}
