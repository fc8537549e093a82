/*
 * Builds the note editor's overflow-menu entries as DropdownMenuItems inside the caller's
 * ColumnScope. Each entry first closes the menu, then does one of three things: sets a dialog flag
 * that the caller owns, calls a callback, or runs its action inside a block handed to vm.save so
 * the note is saved first. Data comes in through the EditorUiState State and goes out only through
 * the MutableState flags, the permission launcher and the lambdas passed in. The private
 * composable lambdas at the end pick each item's label and icon from the current state, so the
 * wording follows pin, reminder and place changes.
 */
package com.ixranex.nothingnotes.ui.editor

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.util.PinnedNotification
import com.ixranex.nothingnotes.util.PlaceReminders
import com.ixranex.nothingnotes.util.shareNote

/** The editor's overflow (⋮) menu items. Each click handler is kept in a
 *  remember(...) lambda keyed on the state it reads. */
@Composable
internal fun ColumnScope.EditorMenuItems(
    menuExpanded: MutableState<Boolean>,
    state: State<EditorUiState>,
    vm: EditorViewModel,
    context: Context,
    richState: RichTextState,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    openLinkPicker: (points: List<Offset>) -> Unit,
    onMakePlan: (noteId: Long) -> Unit,
    showFolderDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showReminderPicker: MutableState<Boolean>,
    showPlacePicker: MutableState<Boolean>,
    showAiTools: MutableState<Boolean>,
) {
                                // Pin to the status-bar shade — shows or hides a
                                // notification carrying the note.
                                val onClickPin = remember(menuExpanded, state, vm, context, richState) {
                                    {
                                        // Every handler clears menuExpanded before doing anything
                                        // else, so the menu closes even when the rest of the work
                                        // waits on a save.
                                        menuExpanded.value = false
                                        // The toggle target is worked out from the state at click
                                        // time, before saving. For example, shadePinned false
                                        // gives nowPinned true, so the branch below shows the
                                        // notification.
                                        val nowPinned = !state.value.shadePinned
                                        vm.save {
                                            // The id is read from vm.state inside the save block,
                                            // not from the state captured by this lambda, so it
                                            // reflects whatever the save left there.
                                            val id = vm.state.value.noteId
                                            // The pin flag is set even when the id is still 0L. In
                                            // that case the flag changes but no notification is
                                            // shown or hidden.
                                            vm.setShadePinned(nowPinned)
                                            // An id of 0L is treated as a note with no stored
                                            // identity. The notification is keyed by id, so it is
                                            // skipped rather than posted under 0.
                                            if (id != 0L) {
                                                if (nowPinned) {
                                                    // The title comes from the view model after the
                                                    // save, while the body is the live editor's
                                                    // plain text.
                                                    PinnedNotification.show(context, id, vm.state.value.title, richState.toText())
                                                } else {
                                                    // Hiding uses the same note id as show, which is how
                                                    // a later unpin finds and removes the right
                                                    // notification.
                                                    PinnedNotification.hide(context, id)
                                                }
                                            }
                                        }
                                        // The explicit Unit makes the lambda return Unit whatever
                                        // vm.save returns, matching onClick's () -> Unit type.
                                        Unit
                                    }
                                }
                                // The label and icon come from pinMenuText and pinMenuIcon, so
                                // they flip as soon as shadePinned changes in the state.
                                DropdownMenuItem(
                                    text = { pinMenuText(state) },
                                    onClick = onClickPin,
                                    leadingIcon = { pinMenuIcon(state) }
                                )
                                // Share the open note as plain text via the system sheet.
                                val onClickShare = remember(menuExpanded, context, state, richState) {
                                    {
                                        menuExpanded.value = false
                                        // Unlike pinning, sharing does not save first. The title
                                        // comes from the UI state and the body is the editor's
                                        // current plain text, so unsaved edits are shared exactly
                                        // as they are shown.
                                        shareNote(context, state.value.title, richState.toText())
                                    }
                                }
                                DropdownMenuItem(
                                    text = { Text("Share note") },
                                    onClick = onClickShare,
                                    leadingIcon = { Icon(Icons.Default.Share, null) }
                                )

                                // Set / change date+time alarm
                                val onClickReminder = remember(menuExpanded, vm) {
                                    {
                                        menuExpanded.value = false
                                        // The reminder picker opens only from inside the save
                                        // block, so it is never shown before the save has been
                                        // asked for.
                                        vm.save { showReminderPicker.value = true }
                                    }
                                }
                                DropdownMenuItem(
                                    text = { reminderMenuText(state) },
                                    onClick = onClickReminder,
                                    leadingIcon = { reminderMenuIcon(state) }
                                )
                                // Location (place) reminder
                                val onClickPlace = remember(menuExpanded, vm, context, locationPermission) {
                                    {
                                        menuExpanded.value = false
                                        vm.save {
                                            // The permission check runs inside the save block. If
                                            // location permission is granted, the place picker
                                            // opens. If not, only the permission request is
                                            // launched, and what happens next is up to the
                                            // caller's launcher callback.
                                            if (PlaceReminders.hasPermission(context)) showPlacePicker.value = true
                                            else locationPermission.launch(PlaceReminders.PERMISSIONS)
                                        }
                                    }
                                }
                                DropdownMenuItem(
                                    text = { placeMenuText(state) },
                                    onClick = onClickPlace,
                                    leadingIcon = { placeMenuIcon(state) }
                                )
                                // Insert a link
                                val onClickLink = remember(menuExpanded, openLinkPicker) {
                                    {
                                        // No save here: the link picker opens straight away from
                                        // the menu.
                                        menuExpanded.value = false
                                        // An empty list means no touch points are handed to the
                                        // link picker.
                                        openLinkPicker(emptyList())
                                    }
                                }
                                DropdownMenuItem(
                                    text = { Text("Insert link") },
                                    onClick = onClickLink,
                                    leadingIcon = { Icon(Icons.Default.Link, null) }
                                )
                                // AI tools
                                val onClickAiTools = remember(menuExpanded) {
                                    {
                                        menuExpanded.value = false
                                        // The AI tools flag is set directly, without saving.
                                        showAiTools.value = true
                                    }
                                }
                                DropdownMenuItem(
                                    text = { Text("AI tools") },
                                    onClick = onClickAiTools,
                                    leadingIcon = { Icon(Icons.Default.AutoAwesome, null) }
                                )
                                // Turn this note into a plan (save first so it has an id).
                                val onClickPlan = remember(menuExpanded, vm, onMakePlan) {
                                    {
                                        menuExpanded.value = false
                                        // The note id is read inside the save block, so onMakePlan
                                        // gets the id as it stands after the save rather than the
                                        // value from before the click.
                                        vm.save { onMakePlan(vm.state.value.noteId) }
                                    }
                                }
                                DropdownMenuItem(
                                    text = { Text("Make a plan") },
                                    onClick = onClickPlan,
                                    leadingIcon = { Icon(Icons.Default.CalendarMonth, null) }
                                )
                                // Folder assignment
                                val onClickFolder = remember(menuExpanded, showFolderDialog) {
                                    {
                                        menuExpanded.value = false
                                        // Opening the folder dialog does not save. The folder
                                        // choice itself is handled by whoever watches
                                        // showFolderDialog.
                                        showFolderDialog.value = true
                                    }
                                }
                                DropdownMenuItem(
                                    text = { Text("Move to folder") },
                                    onClick = onClickFolder,
                                    leadingIcon = { Icon(Icons.Default.Folder, null) }
                                )
                                // Delete appears only when noteId is non-zero, so a note with id
                                // 0L never offers it.
                                if (state.value.noteId != 0L) {
                                    val onClickDelete = remember(menuExpanded, showDeleteDialog) {
                                        {
                                            menuExpanded.value = false
                                            // This only raises the confirmation flag. The actual
                                            // delete is done by whatever reacts to
                                            // showDeleteDialog.
                                            showDeleteDialog.value = true
                                        }
                                    }
                                    DropdownMenuItem(
                                        text = { Text("Delete", color = MaterialTheme.colorScheme.error) },
                                        onClick = onClickDelete,
                                        leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }
                                    )
                                }
}

/**
 * Each label or icon is a composable lambda that takes the State itself. Reading it.value inside
 * the lambda ties recomposition to that state, so the text switches between the pin and unpin
 * wording on its own.
 */
private val pinMenuText: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Text(if (it.value.shadePinned) "Unpin from shade" else "Pin to shade")
}

/**
 * A filled star marks a pinned note and an outlined star an unpinned one, both tinted with the
 * theme's primary color.
 */
private val pinMenuIcon: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Icon(
                                            if (it.value.shadePinned) Icons.Default.Star else Icons.Default.StarBorder,
                                            null,
                                            tint = MaterialTheme.colorScheme.primary
                                        )
}

/**
 * Any stored reminder time means a date-time reminder already exists, so the item reads as an edit.
 */
private val reminderMenuText: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Text(if (it.value.reminders.isNotEmpty()) "Edit reminder" else "Set reminder")
}

/**
 * The clock icon does not depend on the state. The unused parameter only keeps the same signature
 * as the other menu lambdas.
 */
private val reminderMenuIcon: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Icon(Icons.Default.AccessTime, null)
}

/**
 * A cleared place is stored as 0.0, 0.0, so any other position means a place reminder is set.
 */
private val placeMenuText: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Text(if (it.value.placeLat != 0.0 || it.value.placeLng != 0.0) "Change place reminder" else "Remind at a place")
}

/**
 * The place icon is fixed, just like the reminder icon. The State parameter is there only to match
 * the shared lambda type.
 */
private val placeMenuIcon: @Composable (state: State<EditorUiState>) -> Unit = { it: State<EditorUiState> ->
                                        Icon(Icons.Default.Place, null)
}
