package com.ixranex.nothingnotes.ui.editor

/** The lowest slot not in [taken]; it is added to [taken] before being returned. */
internal fun nextFreeSlot(taken: MutableSet<Int>): Int {
    var s = 0
    // Scans upward from 0, so with taken {0, 1, 3} it returns 2 and taken becomes {0, 1, 2, 3}.
    while (s in taken) s++
    taken += s
    return s
}

/** Escapes plain text so it can be inserted as HTML without being read as markup. */
internal fun escapeHtml(s: String): String = buildString(s.length + 16) {
    for (c in s) when (c) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
    }
}
