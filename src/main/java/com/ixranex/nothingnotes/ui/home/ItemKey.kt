package com.ixranex.nothingnotes.ui.home

import com.ixranex.nothingnotes.data.Note

/**
 * Maps an item index to the key of the item at that index.
 */
internal class ItemKey(
  private val key: (Note) -> Long,
  private val items: List<Note>,
) : (Int) -> Any? {
  /**
   * Keys must be unique across items; an index outside items throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
