/*
 * Adapts a per-item key function into a lookup by index into items.
 */
package com.ralvalin.app

private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : ((Int) -> Any) { override fun invoke(index: Int) = key(items[index]) }
