package com.ixranex.nothingnotes.widget

/** One checklist block we can show on its own (pages, pager). */
internal data class ChecklistSnapshot(
    val noteId: Long = 0L,
    val listId: Long = 0L,
    val title: String = "",
    val updatedAt: Long = 0L,
    val items: List<CheckItem> = emptyList()
) {
    /**
     * Counted from items on every read, so an empty list gives 0.
     */
    val doneCount: Int get() = items.count { it.done }

    /** Per-list key made of the note id and the list id. */
    val key: String get() = "$noteId:$listId"
}
