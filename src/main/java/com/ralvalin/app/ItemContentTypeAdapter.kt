/*
 * Turns an item-to-content-type function into an index-based one by passing it items[index].
 */
package com.ralvalin.app

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
