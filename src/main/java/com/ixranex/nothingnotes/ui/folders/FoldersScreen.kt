/*
 * Shows the folder list from the view model's `folders` flow and routes each user action either
 * straight to the view model or through a dialog. FoldersScreen holds which dialog is open:
 * `addOpen` is a flag, and `renameTarget` and `deleteTarget` hold the folder being acted on. Row
 * callbacks set these values, and the dialogs composed after the Scaffold appear while they are
 * set. Each confirm calls the view model first and then clears the value, which closes the dialog.
 * Lock and colour changes skip the screen state. Each FolderRow keeps its own colour-picker flag,
 * and a colour value of 0 stands for the default.
 */
package com.ixranex.nothingnotes.ui.folders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.data.Folder
import com.ixranex.nothingnotes.data.FolderPalette
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.parallax

/**
 * Lists top-level folders and lets the user create, rename, color, lock and delete them.
 *
 * Delete is guarded by a confirm dialog. A colored swatch marks each folder; a color of 0
 * falls back to the theme accent.
 */
@Composable
fun FoldersScreen(
    onBack: () -> Unit,
    vm: FoldersViewModel = viewModel(),
) {
    // Collecting as state recomposes the screen every time the view model's flow emits a new list,
    // so every folder change made through `vm` shows up here without any manual refresh.
    val folders by vm.folders.collectAsState()

    // `rememberSaveable` keeps the new-folder dialog open across activity recreation. The two
    // targets below use plain `remember`, so their dialogs close when the activity is recreated.
    var addOpen by rememberSaveable { mutableStateOf(false) }
    // A non-null value shows the rename dialog. It holds the Folder object captured when the row
    // was tapped, not a live lookup.
    var renameTarget by remember { mutableStateOf<Folder?>(null) }
    // A non-null value shows the delete confirmation. Only this dialog's DELETE button calls
    // `vm.delete`.
    var deleteTarget by remember { mutableStateOf<Folder?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars,
    ) { padding ->
        Column(Modifier.parallax(0.15f).padding(padding).fillMaxSize()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // The screen does not navigate by itself; going back is left entirely to the
                // caller's `onBack`.
                IconButton(onClick = onBack, content = { BackIcon() })
                Text(
                    "FOLDERS",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // This only opens the dialog; the folder is created only if the dialog is
                // confirmed.
                TextButton(onClick = { addOpen = true }, content = { Text("+ NEW") })
            }

            // When the list is empty, the message replaces the LazyColumn entirely rather than
            // appearing above it.
            if (folders.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "NO FOLDERS YET",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by `id` ties each row's remembered `pickerOpen` to its folder, so a
                    // picker stays with the right folder when rows are inserted, removed or
                    // reordered. The lock toggle sends the negation of the `locked` value from
                    // this composition's snapshot of `f`.
                    items(folders, key = { it.id }) { f ->
                        FolderRow(
                            folder = f,
                            onRename = { renameTarget = f },
                            onToggleLock = { vm.setLocked(f, !f.locked) },
                            onDelete = { deleteTarget = f },
                            onChangeColor = { color -> vm.setColor(f, color) },
                        )
                    }
                }
            }
        }
    }

    // The typed name goes to `addFolder` as is; no trimming or blank check happens on this screen.
    if (addOpen) {
        FolderNameDialog(
            title = "NEW FOLDER",
            initial = "",
            onDismiss = { addOpen = false },
            onConfirm = { name ->
                vm.addFolder(name)
                addOpen = false
            },
        )
    }

    // The dialog starts from the folder's current name. Its state is seeded once, when the dialog
    // enters composition.
    renameTarget?.let { f ->
        FolderNameDialog(
            title = "RENAME",
            initial = f.name,
            onDismiss = { renameTarget = null },
            onConfirm = { name ->
                vm.rename(f, name)
                renameTarget = null
            },
        )
    }

    // Tapping outside the dialog and pressing CANCEL both just clear the target. Only the confirm
    // button changes data.
    deleteTarget?.let { f ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.delete(f)
                        deleteTarget = null
                    },
                    content = { Text("DELETE") },
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }, content = { Text("CANCEL") })
            },
            title = { Text("DELETE FOLDER?") },
            text = { Text("Notes in '${f.name}' will become unfiled.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}

/**
 * Draws one folder as a card with two offset layers behind it, a colour swatch and lock, edit and
 * delete buttons. It also owns the colour picker for that folder.
 */
@Composable
private fun FolderRow(
    folder: Folder,
    onRename: () -> Unit,
    onToggleLock: () -> Unit,
    onDelete: () -> Unit,
    onChangeColor: (Int) -> Unit,
) {
    var pickerOpen by remember { mutableStateOf(false) }
    // A colour of 0 falls back to the theme accent. Any other Int is treated as a packed ARGB
    // value by `Color(Int)`.
    val accent = if (folder.color != 0) Color(folder.color) else LocalLiquid.current.accent
    val folderShape = RoundedCornerShape(16.dp)
    // The top 4dp and end 6dp of padding leave room for the back layers, which are shifted up to
    // 6dp right and 4dp up. Without it they would spill past the row's bounds.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, end = 6.dp),
    ) {
        // Two offset layers behind the card give it a stacked-folder look.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(x = 6.dp, y = (-4).dp)
                .background(accent.copy(alpha = 0.16f), folderShape)
                .border(1.dp, accent.copy(alpha = 0.22f), folderShape),
        )
        // The middle layer is shifted half as far as the back one (3dp, -2dp), which gives an even
        // step between the three layers.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(x = 3.dp, y = (-2).dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f), folderShape)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.58f), folderShape),
        ) {
            Spacer(Modifier.height(56.dp))
        }
        // The Surface is the only child that does not use `matchParentSize`, so its height sets
        // the Box size that both back layers copy. Being composed last, it draws on top of them.
        Surface(
            shape = folderShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp, folderShape),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
            // Tapping the swatch opens this row's colour picker. The semantics label gives the
            // bare box an accessible name.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(accent, RoundedCornerShape(6.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.26f), RoundedCornerShape(6.dp))
                    .clickable { pickerOpen = true }
                    .semantics { contentDescription = "Folder colour" },
            )
            Spacer(Modifier.width(12.dp))
            // The name is upper-cased only for display; the stored name is left unchanged.
            Text(
                folder.name.uppercase(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The lock icon is chosen from the folder passed in, so it changes once the view model
            // emits the updated folder.
            IconButton(onClick = onToggleLock, content = { FolderLockIcon(folder) })
            IconButton(onClick = onRename, content = { EditIcon() })
            IconButton(onClick = onDelete, content = { TrashIcon() })
            }
        }
    }

    // After forwarding a pick, the row closes its own picker. Dismissing closes it without any
    // change.
    if (pickerOpen) {
        ColorPickerDialog(
            currentColor = folder.color,
            onDismiss = { pickerOpen = false },
            onPick = { color ->
                onChangeColor(color)
                pickerOpen = false
            },
        )
    }
}

/**
 * Shows each FolderPalette entry as a circle and reports the chosen Int. The DEFAULT button
 * reports 0, which FolderRow treats as the theme accent.
 */
@Composable
private fun ColorPickerDialog(
    currentColor: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("FOLDER COLOR") },
        text = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A swatch counts as selected only when its value equals `currentColor`, so a
                // folder with colour 0 has no ring. The label is 1-based: index 0 is read as
                // "Colour 1".
                FolderPalette.forEachIndexed { i, color ->
                    val selected = color == currentColor
                    // `RoundedCornerShape(50)` means 50 percent corners, which makes the 36dp box
                    // a circle. Unselected swatches get a 0dp border, so only the selected one
                    // shows a ring.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(Color(color), RoundedCornerShape(50))
                            .border(
                                BorderStroke(
                                    if (selected) 2.dp else 0.dp,
                                    MaterialTheme.colorScheme.onSurface,
                                ),
                                RoundedCornerShape(50),
                            )
                            .clickable { onPick(color) }
                            .semantics { contentDescription = "Colour ${i + 1}" },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onPick(0) }, content = { Text("DEFAULT") })
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("CANCEL") })
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** Shared create/rename name prompt. */
@Composable
private fun FolderNameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The state is seeded from `initial` only when the dialog enters composition. Both callers
    // remove the dialog on close, so every opening starts again from `initial`.
    var name by rememberSaveable { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.background,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Edits change only the local `name`; the caller sees nothing until SAVE passes it
                // to `onConfirm`.
                FolderNameField(name = name, onName = { name = it })
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, content = { Text("SAVE") })
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text("CANCEL") })
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
