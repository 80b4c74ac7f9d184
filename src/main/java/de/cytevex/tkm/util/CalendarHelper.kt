package de.cytevex.tkm.util

import java.util.Calendar

/**
 * Start of today and of yesterday (00:00:00.000, local time), for grouping pictures by day.
 */
object CalendarHelper {
    fun calendarTodayMidnight(): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    fun calendarYesterdayMidnight(): Calendar = calendarTodayMidnight().apply { add(Calendar.DAY_OF_MONTH, -1) }
}
