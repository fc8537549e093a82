/*
 * Wraps each per-note action class in a plain function value by building one instance and
 * returning a reference to its invoke. That instance keeps the arguments it was given, so
 * rebuilding a function value means calling the factory again. The drag factories are handed the
 * same MutableState holders, so start, move, end and cancel share one drag state.
 */
package com.ixranex.nothingnotes.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.HapticBus

/*
 * Factories that turn the per-note action classes into the plain function values the note card
 * and the reorder handle take. Arguments follow each class's constructor order.
 */

internal fun openAction(onOpen: (Long) -> Unit, note: Note): () -> Unit =
    OpenNoteAction(onOpen, note)::invoke

/**
 * The returned function passes its captured note to onLongPress when invoked.
 */
internal fun longPressAction(onLongPress: (Note) -> Unit, note: Note): () -> Unit =
    LongPressAction(onLongPress, note)::invoke

/**
 * The two index and id holders come in a different order here than in dragEndAction. Their types
 * differ (Int, Long?, Float), so a swapped argument fails to compile.
 */
internal fun dragStartAction(
    ordered: SnapshotStateList<Note>,
    note: Note,
    haptic: HapticBus,
    draggingIndex: MutableState<Int>,
    draggingId: MutableState<Long?>,
    dragOffsetY: MutableState<Float>,
): () -> Unit = DragStartAction(ordered, note, haptic, draggingIndex, draggingId, dragOffsetY)::invoke

/**
 * The returned function takes the vertical drag delta that ReorderHandle passes on each move
 * event.
 */
internal fun dragMoveAction(
    listState: LazyListState,
    ordered: SnapshotStateList<Note>,
    haptic: HapticBus,
    dragOffsetY: MutableState<Float>,
    draggingIndex: MutableState<Int>,
    note: Note,
): (Float) -> Unit = DragDeltaAction(listState, ordered, haptic, dragOffsetY, draggingIndex, note)::invoke

/**
 * The only drag factory handed onReorder, so only the end of a drag has the stored order callback.
 */
internal fun dragEndAction(
    onReorder: (List<Long>) -> Unit,
    ordered: SnapshotStateList<Note>,
    haptic: HapticBus,
    draggingId: MutableState<Long?>,
    draggingIndex: MutableState<Int>,
    dragOffsetY: MutableState<Float>,
): () -> Unit = DragEndAction(onReorder, ordered, haptic, draggingId, draggingIndex, dragOffsetY)::invoke

/**
 * Gets only the three drag holders, with no list or reorder callback, so a cancelled drag cannot
 * call onReorder.
 */
internal fun dragCancelAction(
    draggingId: MutableState<Long?>,
    draggingIndex: MutableState<Int>,
    dragOffsetY: MutableState<Float>,
): () -> Unit = DragCancelAction(draggingId, draggingIndex, dragOffsetY)::invoke
