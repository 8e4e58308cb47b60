/*
 * Maps a grid index to its item, then returns that item's computed key.
 */
package com.ralvalin.app

internal class AlbumItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
