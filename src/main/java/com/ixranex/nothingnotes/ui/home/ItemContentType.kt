package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class ItemContentType(
  private val contentType: (Note) -> Boolean,
  private val items: List<Note>,
) : (Int) -> Any? {
  /**
   * A Boolean type gives at most two kinds, reused only among items of the same value.
   */
  override fun invoke(index: Int): Any = contentType(items[index])
}
