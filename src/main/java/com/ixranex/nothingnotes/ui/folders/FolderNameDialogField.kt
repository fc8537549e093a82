/*
 * Single-line text field for a folder name, with a hint label drawn beneath it while empty.
 */
package com.ixranex.nothingnotes.ui.folders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

/**
 * The typed name lives in the caller's state: [name] is shown and each edit goes to [onName].
 */
@Composable
internal fun FolderNameField(name: String, onName: (String) -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placeholder shown while the name is still empty
        if (name.isEmpty()) {
            // Drawn before the text field, so the Box stacks the field on top of it at the same
            // top-start corner.
            Text(
                "FOLDER NAME",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // BasicTextField has no built-in border or label, so the padding comes from the Box and
        // the hint from the Text.
        BasicTextField(
            value = name,
            onValueChange = onName,
            modifier = Modifier.fillMaxWidth(),
            textStyle =
                MaterialTheme.typography.bodyLarge
                    .copy(color = MaterialTheme.colorScheme.onBackground),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.secondary),
        )
    }
}
