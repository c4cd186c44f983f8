/*
 * Converts server ISO-8601 UTC timestamps and plain yyyy-MM-dd dates into display strings, and
 * recent timestamps into relative labels. Every function returns its input unchanged when parsing
 * fails. The formatters are SimpleDateFormat instances held in fields and reused across calls;
 * SimpleDateFormat is not synchronized.
 */
package com.norlelia.chickeneggs.utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    /**
     * The 'Z' is a quoted literal, so no offset is read from the text; setting the UTC zone makes
     * the parser treat the time as UTC.
     */
    private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** The same, for timestamps without milliseconds. */
    private val isoFormatterNoMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * No time zone is set, so output uses the device's default zone and locale.
     */
    private val displayFormatter = SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.getDefault())

    private val deliveryDateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())

    fun formatDate(isoDate: String): String {
        return try {
            val date = isoFormatter.parse(isoDate)
            // The return inside the elvis exits formatDate directly when parse yields null.
            displayFormatter.format(date ?: return isoDate)
        } catch (e: Exception) {
            // Try alternative format without milliseconds
            try {
                val date = isoFormatterNoMillis.parse(isoDate)
                displayFormatter.format(date ?: return isoDate)
            } catch (e: Exception) {
                isoDate
            }
        }
    }

    fun formatDeliveryDate(date: String): String {
        return try {
            // Parsing and formatting both use the default time zone, so the calendar day is not
            // shifted.
            val simpleFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val parsed = simpleFormatter.parse(date)
            deliveryDateFormatter.format(parsed ?: return date)
        } catch (e: Exception) {
            date
        }
    }

    fun getRelativeTime(isoDate: String): String {
        return try {
            // Timestamps without milliseconds are read as formatDate reads them.
            val date = runCatching { isoFormatter.parse(isoDate) }.getOrNull()
                ?: isoFormatterNoMillis.parse(isoDate)
                ?: return isoDate
            val now = System.currentTimeMillis()
            // A timestamp in the future gives a negative diff, which falls into Just now.
            val diff = now - date.time

            when {
                diff < 60000 -> "Just now"
                // Thresholds are in milliseconds: one minute, one hour, one day and two days. For
                // example, a diff of 5400000 gives 1h ago through integer division.
                diff < 3600000 -> "${diff / 60000}m ago"
                diff < 86400000 -> "${diff / 3600000}h ago"
                diff < 172800000 -> "Yesterday"
                else -> formatDate(isoDate)
            }
        } catch (e: Exception) {
            isoDate
        }
    }

}
