/*
 * Maps an index to the content type of items[index]; an out-of-range index throws.
 */
package com.ixranex.nothingnotes.ui.folders

private class FoldersItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
