/*
 * Sorts JSON objects by their "nextDate" values in ascending order by passing a before b to
 * compareValues.
 */
package com.ralvalin.app

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

internal class CollectionNextDateComparator<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(s(a, "nextDate"), s(b, "nextDate"))
}
