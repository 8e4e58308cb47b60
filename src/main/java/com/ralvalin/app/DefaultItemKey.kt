/*
 * A key selector that returns null for every item it receives.
 */
package com.ralvalin.app

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
