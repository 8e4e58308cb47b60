/*
 * Turns an item-based content-type selector into a lookup by index, reading items[index].
 */
package com.ralvalin.app

class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
