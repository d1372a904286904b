package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats the times that the logs show.
 */
object Timestamps {
    fun format(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date)
}
