/*
 * Maps a grid index to items[index], then returns that item's content type.
 */
package com.ralvalin.app

internal class AlbumItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
