/*
 * Models one image entry that Jackson fills from JSON, turning its raw time string into a Date and
 * then into display labels and a file name. The first read of date, dateString, timeString or
 * filename triggers a single parse in dateTimeAsDate, and all of them then reuse that Date.
 */
package de.cytevex.tkm.model

import android.os.Build
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.util.CalendarHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Class representing a single InHomeImage.
 *
 * The InHomeImage is filled automatically by the Jackson Library
 * using the annotated Object Mapper.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class InHomeImage {

    /**
     * After the first parse this holds the normalized string that dateTimeAsDate writes back into
     * it.
     */
    var time = ""

    /**
     * Taken when the object is built, so dateString compares against that day, not the day it is
     * read.
     */
    private val today : Calendar = CalendarHelper.calendarTodayMidnight()

    private val yesterday : Calendar = CalendarHelper.calendarYesterdayMidnight()

    val date: Calendar by lazy {
        val cal = Calendar.getInstance()
        cal.time = dateTimeAsDate
        cal
    }

    var id: Int = 0

    /**
     * The InHomeImage's name.
     */
    var name: String? = null

    /**
     * The InHomeImage's number.
     */
    var number: String? = null

    /**
     * The InHomeImage's uuid.
     */
    var uuid: String? = null


    private val outDateFormatter = SimpleDateFormat("EEE, dd. MMMM yyyy", Locale.getDefault())

    /**
     * Gets dateString corresponding to the picture's timestamp
     */
    val dateString : String by lazy {
        // Timestamps from today's midnight onward, future ones included, read as today; those from
        // yesterday's midnight read as yesterday; older ones get the weekday and full date in the
        // device locale.
        return@lazy if (date.timeInMillis >= today.timeInMillis) {
            TKMApp.appContext.getString(R.string.today)
        } else if (date.timeInMillis >= yesterday.timeInMillis) {
            TKMApp.appContext.getString(R.string.yesterday)
        } else {
            outDateFormatter.format(dateTimeAsDate)
        }
    }

    val timeString: String by lazy {
        return@lazy outTimeFormatter.format(dateTimeAsDate)
    }

    private val dateStringInternal: String by lazy {
        return@lazy outDateFormatterInternal.format(dateTimeAsDate)
    }

    private val dateTimeAsDate: Date by lazy {
        time = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android N the Z pattern needs +hhmm, so an ending of +02:00 becomes +0200; a
            // last colon whose third char back is not + or -, as in 10:15:30, is kept.
            val i = time.lastIndexOf(':')
            // only a colon inside a "+hh:mm" or "-hh:mm" offset is stripped, not one of the time
            if (i >= 3 && time[i - 3] in "+-") time.substring(0, i) + time.substring(i + 1) else time
        } else {
            time
        }
        // Tries the Z pattern, then the X pattern; if both fail the current time is used, which
        // then shows as today.
        try {
            return@lazy parseFormatZ.parse(time)
        } catch (ex: ParseException) {
            try {
                return@lazy parseFormatX.parse(time)
            } catch (ex: ParseException) {
                return@lazy Date();
            }
        }
    }

    /**
     * For example id 7 gives tkm7_, then the dd.MM.yyyy date, an underscore, the HH:mm time and
     * .png.
     */
    val filename: String
        get() = "tkm${id}_${dateStringInternal}_${timeString}.png"

    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    companion object {
        private val parseFormatZ = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY)
        // From N the X pattern reads ISO offsets such as Z or +02:00; before N it has no zone
        // field, so the time is read in the default zone.
        private val parseFormatX : SimpleDateFormat by lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return@lazy SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.GERMANY)
            } else {
                return@lazy SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
            }
        }
        private val outDateFormatterInternal = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        private val outTimeFormatter = SimpleDateFormat("HH:mm", Locale.GERMANY)
    }
}
