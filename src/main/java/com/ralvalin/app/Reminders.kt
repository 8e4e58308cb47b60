package com.ralvalin.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun nextReminderAt(
    date: String,
    yearly: Boolean,
    zone: String,
    now: Instant,
    originalDate: String = date
): Instant? {
    // An unknown zone or unparsable date throws; callers catch it.
    val timeZone = ZoneId.of(zone)
    val localDate = LocalDate.parse(date)
    // Reminders fire at 09:00 local time in the given zone.
    val candidate = localDate.atTime(9, 0).atZone(timeZone).toInstant()
    // A yearly date already past moves to next year from the original date; withYear turns 29
    // February into 28 February in a non-leap year.
    return when {
        candidate.isAfter(now) -> candidate
        !yearly -> null
        else -> LocalDate.parse(originalDate).withYear(localDate.year + 1)
            .atTime(9, 0).atZone(timeZone).toInstant()
    }
}
