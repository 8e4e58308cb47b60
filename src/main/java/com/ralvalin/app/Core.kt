/*
 * Helpers for org.json: build objects from pairs, read strings and arrays with fallbacks, list an
 * array's objects, copy through text and collect ids.
 */
package com.ralvalin.app

import org.json.JSONArray
import org.json.JSONObject

fun obj(vararg values: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    // Null values become JSONObject.NULL, so put keeps the key instead of dropping it.
    values.forEach { (key, value) -> result.put(key, value ?: JSONObject.NULL) }
    return result
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * An explicit JSON null yields the fallback instead of the text "null" that optString would
 * return.
 */
fun JSONObject.s(key: String, fallback: String = ""): String = if (isNull(key)) fallback else optString(key, fallback)
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
// Plain-function forms of the three extensions above, as many screens call them.
@JvmName("plainObjects") fun objects(array: JSONArray): List<JSONObject> = array.objects()
@JvmName("plainS") fun s(value: JSONObject, key: String, fallback: String = ""): String = value.s(key, fallback)
@JvmName("plainArray") fun array(value: JSONObject, key: String): JSONArray = value.array(key)
fun JSONObject.copyJson() = JSONObject(toString())
fun ids(items: List<JSONObject>) = JSONArray(items.map { it.s("id") })
