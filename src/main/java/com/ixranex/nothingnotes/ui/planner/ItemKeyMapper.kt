package com.ixranex.nothingnotes.ui.planner

/**
 * Maps a list index to that item's key through the supplied function.
 */
internal class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
