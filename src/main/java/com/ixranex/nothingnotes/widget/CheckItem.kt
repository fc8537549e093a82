package com.ixranex.nothingnotes.widget

/** One row of a checklist, with its position in the list. */
internal data class CheckItem(val index: Int, val text: String, val done: Boolean)
