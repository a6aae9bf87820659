package com.selmemex.ats.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object DateTimeHandler {
    /** The HTTP date form, as the Expires header has it. */
    private const val HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz"

    /** The calendar's time in HTTP date form, in GMT. */
    fun calendarToDate(calendar: Calendar): String =
        httpDateFormat().format(calendar.time)

    /** The calendar's time in the given pattern, in the calendar's own time zone. */
    fun calendarToDate(calendar: Calendar, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = calendar.timeZone }.format(calendar.time)

    /**
     * True when newDate, an HTTP date, is later than date; false when either is missing or unreadable.
     */
    fun isDateNewer(date: String?, newDate: String?): Boolean {
        if (date == null || newDate == null) return false
        return try {
            httpDateFormat().parse(newDate)!!.after(httpDateFormat().parse(date))
        } catch (e: ParseException) {
            logW("Unreadable date: $date or $newDate")
            false
        }
    }

    private fun httpDateFormat() =
        SimpleDateFormat(HTTP_DATE, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
}
