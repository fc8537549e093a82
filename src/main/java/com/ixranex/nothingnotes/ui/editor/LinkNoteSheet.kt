package com.ixranex.nothingnotes.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus

/**
 * The link picker: a search over [notes] by title, matched as `[[` completion matches
 * ([findLinkDraft]); [onPick] gets the title to link, an existing note's or a typed new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkNoteSheet(
    notes: List<Note>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    var query by remember { mutableStateOf("") }
    // The query is read as if typed after "[[", so the picker and completion agree.
    val draft = findLinkDraft("[[$query", query.length + 2, notes) ?: LinkDraft(0, query, emptyList())
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text("LINK A NOTE", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Note title") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(draft.matches) { note ->
                    GlassSurface(shape = RoundedCornerShape(50)) { ExistingLinkContent(haptics, onPick, note, liquid) }
                }
                // A typed title that is no note's yet can still be linked.
                if (draft.query.isNotBlank() && draft.matches.none { it.title.equals(draft.query.trim(), ignoreCase = true) }) {
                    item { CreateLinkItem(draft, haptics, onPick) }
                }
            }
        }
    }
}
