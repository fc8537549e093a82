/*
 * Renders one note row as a NoteCard and puts a reorder handle in the card's trailing slot. The
 * class carries the note plus drag state shared across rows: the ordered list, the dragging index
 * and id, and the vertical drag offset. Each handle callback is built once per key set with
 * `remember` and handed the pieces of that shared state it reads or writes.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.components.NoteCard
import com.ixranex.nothingnotes.util.HapticBus

/**
 * Content of a single note row: the note card with its folder, plus a reorder handle in the
 * card's trailing slot.
 */
internal class NoteItemContent(
  private val note: Note,
  private val onOpen: (Long) -> Unit,
  private val onLongPress: (Note) -> Unit,
  private val folderById: Map<Long, Folder>,
  private val haptic: HapticBus,
  private val listState: LazyListState,
  private val onReorder: (List<Long>) -> Unit,
  private val ordered: SnapshotStateList<Note>,
  private val draggingIndex: MutableState<Int>,
  private val draggingId: MutableState<Long?>,
  private val dragOffsetY: MutableState<Float>,
) {
  @Composable
  operator fun invoke() {
    // Null when the note has no folder id or the id is not in folderById.
    val folder = note.folderId?.let { folderById[it] }
    val folderName = note.folderId?.let { folderById[it]?.name }
    // Keyed on onOpen and note, so the click lambda is rebuilt only when either changes and not on
    // every recomposition.
    val onOpenItem = remember(onOpen, note) { openAction(onOpen, note) }
    val onLongPressItem = remember(onLongPress, note) { longPressAction(onLongPress, note) }
    NoteCard(
      note = note,
      folderName = folderName,
      folder = folder,
      onClick = onOpenItem,
      onLongClick = onLongPressItem,
      trailingContent = {
        val pinned = note.pinned
        // Drag callbacks for the reorder handle, remembered against the values they read.
        val onDragStart =
          remember(note, haptic) {
            dragStartAction(ordered, note, haptic, draggingIndex, draggingId, dragOffsetY)
          }
        val onDragMove =
          remember(listState, note, haptic) {
            dragMoveAction(listState, ordered, haptic, dragOffsetY, draggingIndex, note)
          }
        val onDragEnd =
          remember(onReorder, haptic) {
            // The end callback is keyed only on onReorder and haptic, so a changed note does not
            // rebuild it; it works from the shared ordered list and drag state.
            dragEndAction(onReorder, ordered, haptic, draggingId, draggingIndex, dragOffsetY)
          }
        val onDragCancel =
          remember {
            // Remembered with no keys, so it is built once and only ever touches the three
            // drag-state holders.
            dragCancelAction(draggingId, draggingIndex, dragOffsetY)
          }
        ReorderHandle(
          pinned = pinned,
          onDragStart = onDragStart,
          onDragMove = onDragMove,
          onDragEnd = onDragEnd,
          onDragCancel = onDragCancel,
        )
      },
    )
  }
}
