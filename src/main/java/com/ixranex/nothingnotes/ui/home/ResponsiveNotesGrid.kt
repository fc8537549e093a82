package com.ixranex.nothingnotes.ui.home

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxDefaults
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * The notes, pinned first, one card per row (at most 720dp wide, centred on wide screens). Each
 * card's handle drags it to a new place, which [onReorder] stores; a swipe to the start deletes the
 * note and a swipe to the end pins or unpins it.
 */
@Composable
internal fun ResponsiveNotesGrid(
    notes: List<Note>,
    folders: List<Folder>,
    listState: LazyListState,
    onOpenNote: (Long) -> Unit,
    onLongPressNote: (Note) -> Unit,
    onTogglePin: (Note) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDeleteWithUndo: (Note) -> Unit,
) {
    val haptic = LocalHapticBus.current
    val folderById = remember(folders) { folders.associateBy { it.id } }
    // sortedByDescending is stable, so the stored order holds within the pinned and unpinned runs.
    val sorted = remember(notes) { notes.sortedByDescending { it.pinned } }
    // One list for the screen's life: the drag actions are remembered against it.
    val ordered = remember { sorted.toMutableStateList() }
    val draggingIndex = remember { mutableIntStateOf(-1) }
    val draggingId = remember { mutableStateOf<Long?>(null) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // Follows the stored notes except while a drag is reordering the list by hand.
    LaunchedEffect(sorted) {
        if (draggingId.value == null) {
            ordered.clear()
            ordered.addAll(sorted)
        }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items(ordered, key = { it.id }, contentType = { it.pinned }) { note ->
            val isDragging = draggingId.value == note.id
            val pin = remember(onTogglePin, note) { TogglePinAction(onTogglePin, note) }
            val delete = remember(onDeleteWithUndo, note) { DeleteAction(onDeleteWithUndo, note) }
            // Remembered, not saved under the note's key: a note brought back by UNDO comes back settled.
            val density = LocalDensity.current
            val threshold = SwipeToDismissBoxDefaults.positionalThreshold
            val swipe = remember { SwipeToDismissBoxState(SwipeToDismissBoxValue.Settled, density, positionalThreshold = threshold) }
            LaunchedEffect(swipe.currentValue) {
                when (swipe.currentValue) {
                    SwipeToDismissBoxValue.EndToStart -> delete()
                    SwipeToDismissBoxValue.StartToEnd -> {
                        pin()
                        swipe.reset()
                    }
                    SwipeToDismissBoxValue.Settled -> Unit
                }
            }
            SwipeToDismissBox(
                state = swipe,
                backgroundContent = {},
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .zIndex(if (isDragging) 1f else 0f)
                    .graphicsLayer { NoteDragGraphicsLayer(isDragging, dragOffsetY)(this) },
            ) {
                NoteItemContent(
                    note = note,
                    onOpen = onOpenNote,
                    onLongPress = onLongPressNote,
                    folderById = folderById,
                    haptic = haptic,
                    listState = listState,
                    onReorder = onReorder,
                    ordered = ordered,
                    draggingIndex = draggingIndex,
                    draggingId = draggingId,
                    dragOffsetY = dragOffsetY,
                )()
            }
        }
    }
}

/**
 * The drag grip in a note card's trailing slot, with a pin mark before it on pinned notes.
 * Vertical drags on the grip move the card.
 */
@Composable
internal fun ReorderHandle(
    pinned: Boolean,
    onDragStart: () -> Unit,
    onDragMove: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // The gesture detector lives across recompositions, so it reads the newest callbacks.
    val start by rememberUpdatedState(onDragStart)
    val move by rememberUpdatedState(onDragMove)
    val end by rememberUpdatedState(onDragEnd)
    val cancel by rememberUpdatedState(onDragCancel)
    if (pinned) {
        Icon(
            Icons.Filled.PushPin,
            contentDescription = "Pinned",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.secondary,
        )
    }
    Icon(
        Icons.Outlined.DragHandle,
        contentDescription = "Reorder",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .padding(start = 4.dp)
            .size(28.dp)
            .pointerInput(Unit) {
                detectVerticalDragGestures(
                    onDragStart = { start() },
                    onDragEnd = { end() },
                    onDragCancel = { cancel() },
                    onVerticalDrag = { change, dy ->
                        change.consume()
                        move(dy)
                    },
                )
            },
    )
}
