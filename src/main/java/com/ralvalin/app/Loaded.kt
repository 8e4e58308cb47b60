/*
 * Holds either loaded JSON data or an error message; both default to null.
 */
package com.ralvalin.app

import org.json.JSONObject

data class Loaded(val data: JSONObject? = null, val error: String? = null)
