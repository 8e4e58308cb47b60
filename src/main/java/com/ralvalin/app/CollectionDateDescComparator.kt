/*
 * Sorts JSON objects by their "date" values in descending order by passing b before a to
 * compareValues.
 */
package com.ralvalin.app

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

internal class CollectionDateDescComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(s(b, "date"), s(a, "date"))
}
