/*
 * Turns an item-based key selector into a lookup by index. An index out of range throws.
 */
package com.ralvalin.app

class ItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
