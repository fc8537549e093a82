package com.ixranex.nothingnotes.ui.folders

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * The icons of the folders screen's buttons. Each contentDescription names the button's action for
 * screen readers; tints are read from MaterialTheme, so they follow theme changes.
 */

@Composable
internal fun BackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Back",
        tint = MaterialTheme.colorScheme.onBackground,
    )
}

/** Rename icon — 18.dp size, Edit icon. */
@Composable
internal fun EditIcon() {
    Icon(
        imageVector = Icons.Outlined.Edit,
        contentDescription = "Rename",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun TrashIcon() {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "Delete folder",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
