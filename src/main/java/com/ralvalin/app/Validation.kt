/*
 * Checks user input: birthdays must be real eight-digit calendar dates, and server addresses must
 * be plain HTTPS URLs, with HTTP accepted only in debug.
 */
package com.ralvalin.app

import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

@JvmName("validBirthdayOf") fun String?.validBirthday(): Boolean = validBirthday(this)

/**
 * Strict resolving rejects impossible dates: 20230230 matches the digit pattern but fails to
 * parse.
 */
fun validBirthday(value: String?): Boolean =
    value != null && value.matches(Regex("[0-9]{8}")) && runCatching {
        LocalDate.parse(value, DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT))
    }.isSuccess

fun validatedServerUrl(value: String, debug: Boolean): String {
    // Trailing slashes are dropped both before parsing and in the returned value.
    val normalized = value.trim().trimEnd('/')
    // A malformed address counts as no address at all.
    val uri = runCatching { URI(normalized) }.getOrNull()
    val allowed = uri?.scheme == "https" || (debug && uri?.scheme == "http")
    require(uri?.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null && allowed) {
        "请输入 HTTPS 服务器地址"
    }
    return normalized
}
