/*
 * Ranks severities. isLoggable holds when this level is at least the set one.
 */
package logging

enum class Level(val level: Int) {
    ALL(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    NONE(5);

    fun isLoggable(setLevel: Level) = level >= setLevel.level
}
