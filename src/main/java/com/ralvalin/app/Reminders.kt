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
    // A yearly date already past moves on from the original date to the first later year whose
    // date is still ahead; withYear turns 29 February into 28 February in a non-leap year.
    return when {
        candidate.isAfter(now) -> candidate
        !yearly -> null
        else -> generateSequence(localDate.year + 1) { it + 1 }.map { year -> LocalDate.parse(originalDate).withYear(year)
            .atTime(9, 0).atZone(timeZone).toInstant() }.first { it.isAfter(now) }
    }
}
