package com.ralvalin.app

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The input rules the login and the reminders rest on (plain JVM, no phone needed). */
class RulesTest {
    @Test fun birthdaysMustBeRealEightDigitDates() {
        assertTrue(validBirthday("20240229"))
        assertFalse(validBirthday("20230229"))
        assertFalse(validBirthday("2024-02-29"))
        assertFalse(validBirthday(null))
        assertFalse("12345678".validBirthday())
    }

    @Test fun serverAddressesMustBeHttpsWithAHostAndNothingElse() {
        assertEquals("https://example.org:8443/api", validatedServerUrl(" https://example.org:8443/api/ ", false))
        listOf("http://example.org", "https://", "https://user@example.org", "https://example.org/?a=1", "https://example.org/#x").forEach { url ->
            assertEquals(url, "请输入 HTTPS 服务器地址", assertThrows(IllegalArgumentException::class.java) { validatedServerUrl(url, false) }.message)
        }
        assertEquals("http://localhost:8080", validatedServerUrl("http://localhost:8080", true))
    }

    @Test fun remindersFallAtNineInTheSpacesZoneAndYearlyOnesMoveOn() {
        val now = Instant.parse("2026-03-01T00:00:00Z")
        // 09:00 in Shanghai is 01:00 UTC.
        assertEquals(Instant.parse("2026-03-02T01:00:00Z"), nextReminderAt("2026-03-02", false, "Asia/Shanghai", now))
        assertNull(nextReminderAt("2026-02-20", false, "Asia/Shanghai", now))
        assertEquals(Instant.parse("2027-02-20T01:00:00Z"), nextReminderAt("2026-02-20", true, "Asia/Shanghai", now))
        // A yearly date several years back comes next in the coming year it falls on.
        assertEquals(Instant.parse("2026-05-01T01:00:00Z"), nextReminderAt("2020-05-01", true, "Asia/Shanghai", now))
        // A 29 February anniversary falls on 28 February in a year without one.
        assertEquals(Instant.parse("2027-02-28T01:00:00Z"), nextReminderAt("2026-02-28", true, "Asia/Shanghai", now, "2024-02-29"))
        assertThrows(Exception::class.java) { nextReminderAt("2026-13-01", true, "Asia/Shanghai", now) }
    }
}
