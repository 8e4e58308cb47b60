package com.ralvalin.app

// Default content type for grid items.
internal object AlbumItemsNullContentType : Function1<Any?, Any?> {
  /**
   * Returns null for every item, so all items share one content type.
   */
  public override operator fun invoke(item: Any?): Nothing? = null
}
