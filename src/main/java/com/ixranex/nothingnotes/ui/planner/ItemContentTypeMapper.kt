package com.ixranex.nothingnotes.ui.planner

/**
 * Maps a list index to that item's content type through the supplied function.
 */
internal class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
