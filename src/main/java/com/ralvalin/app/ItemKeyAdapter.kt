/*
 * Turns an item-to-key function into an index-to-key function by looking up items[index].
 */
package com.ralvalin.app

private class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
