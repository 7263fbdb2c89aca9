/*
 * Turns raw numbers into display strings: playback timecodes, signed second offsets,
 * human-readable byte sizes and HH:mm clock labels.
 */
package app.solsavio.mobile.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.floor

/**
 * Uses `Locale.US` so the clock label always uses ASCII digits. Times are shown in the JVM's
 * default time zone.
 */
private val CLOCK_FORMAT = SimpleDateFormat("HH:mm", Locale.US)

/** Timecode: h:mm:ss >= 1h, m:ss below. */
fun timecode(seconds: Double, forceHours: Boolean = false): String {
    // NaN, infinite and negative inputs all display as 0:00.
    val s = if (seconds.isInfinite() || seconds.isNaN() || seconds < 0) 0.0 else seconds
    // Truncates fractions of a second. For example, 3725.9 becomes 3725, which shows as 1:02:05.
    val total = floor(s).toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val sec = total % 60
    return if (h > 0 || forceHours)
        String.format("%d:%02d:%02d", h, m, sec)
    else
        String.format("%d:%02d", m, sec)
}

/** Signed duration of the "5s ahead" kind — 0 keeps the sign. */
fun signed(seconds: Double, digits: Int = 2): String {
    if (seconds.isInfinite() || seconds.isNaN()) return "0.00s"
    // `String.format` uses the default locale, so the decimal separator may be a comma.
    val body = String.format("%.${digits}f", seconds)
    return (if (seconds >= 0) "+" else "") + body + "s"
}

/** Formats bytes. */
fun bytes(n: Long): String {
    if (n <= 0) return "—"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble()
    var i = 0
    // Divides until the value is below 1024 or the unit is TB. For example, 1536 becomes 1.5 KB.
    while (v >= 1024 && i < units.size - 1) {
        v /= 1024
        i++
    }
    // Only values below 10 in KB or larger units get one decimal. For example, 15360 bytes shows
    // as "15 KB".
    val digits = if (i == 0 || v >= 10) 0 else 1
    return String.format("%.${digits}f %s", v, units[i])
}

/** Clock HH:mm from an epoch in milliseconds. */
fun clockLabel(ts: Double): String {
    // Drops any fractional milliseconds before formatting.
    return CLOCK_FORMAT.format(Date(ts.toLong()))
}
