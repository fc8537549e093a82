/*
 * Picks the icon, spoken label and tint from the folder's locked flag, so all three flip together.
 */
package com.ixranex.nothingnotes.ui.folders

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixranex.nothingnotes.data.Folder

@Composable
internal fun FolderLockIcon(folder: Folder) {
    val vector = if (folder.locked) Icons.Outlined.Lock else Icons.Outlined.LockOpen
    // The label names the opposite of the current state, so a locked folder reads "Unlock folder".
    val description = if (folder.locked) "Unlock folder" else "Lock folder"
    // Locked folders are tinted with the theme's secondary color, and unlocked ones with
    // onSurfaceVariant.
    val tint =
        if (folder.locked) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(
        imageVector = vector,
        contentDescription = description,
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
}
