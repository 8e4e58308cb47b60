/*
 * An IOException that also carries a numeric status and an error code string.
 */
package com.ralvalin.app

import java.io.IOException

class ApiError(val status: Int, val code: String, override val message: String) : IOException(message)
