/*
 * A dialog gets a one-time location fix when it first appears, lets the user name that spot, and
 * returns the coordinates and name through callbacks. The fix comes from a suspend helper that
 * wraps the fused location client's success and failure listeners in a cancellable coroutine,
 * called from a LaunchedEffect. Three remembered states drive the dialog: the typed label, the fix
 * (null until found) and a status line. Save is enabled only once the fix exists, and Remove
 * appears only when onClear is supplied.
 */
package com.ixranex.nothingnotes.ui.components

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The "At a place" location picker, shown as a dialog. The place saved is always the current
 * location, under a name the user gives it.
 */
@Composable
fun PlacePicker(
    currentLabel: String,
    onPick: (latitude: Double, longitude: Double, label: String?) -> Unit,
    onClear: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val liquid = LocalLiquid.current
    // A blank currentLabel such as "  " becomes "", so the placeholder shows instead of invisible
    // spaces.
    var label by remember { mutableStateOf(currentLabel.ifBlank { "" }) }
    // Stays null until a location arrives; null keeps Save disabled and the status text in the
    // muted colour.
    var fix by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var status by remember { mutableStateOf("Finding where you are…") }

    // Keyed on Unit, so it runs once per time the dialog enters composition and does not refetch
    // on recomposition; leaving composition cancels the wait.
    LaunchedEffect(Unit) {
        val location = currentLocation(context)
        // Null covers both a failed request and a provider that returned no location. Nothing
        // retries, so the dialog stays unsavable until it is reopened.
        if (location == null) {
            status = "Could not get a location. Turn on GPS and try again."
        } else {
            fix = location
            status = "Using where you are now"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("At a place") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Switches to the accent colour as soon as a fix is stored.
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (fix == null) MaterialTheme.colorScheme.onSurfaceVariant else liquid.accent
                )
                Text(
                    text = "Name this place so the reminder makes sense later.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                GlassSurface(modifier = Modifier.fillMaxWidth(), inset = true) {
                    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                        // The placeholder exists only while the label is empty and disappears on
                        // the first typed character.
                        if (label.isEmpty()) {
                            Text(
                                text = "Shop, office, home…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The label is kept exactly as typed; on save it is trimmed and a blank
                        // result becomes "this place", so "  Gym " is saved as "Gym" and "   " as
                        // "this place".
                        BasicTextField(
                            value = label,
                            onValueChange = { label = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurface
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(liquid.accent)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = fix != null,
                onClick = {
                    fix?.let { (lat, lng) ->
                        onPick(lat, lng, label.trim().ifBlank { "this place" })
                    }
                }
            ) { Text("Save place") }
        },
        dismissButton = {
            Row {
                // A null onClear hides Remove, leaving only Cancel.
                if (onClear != null) {
                    TextButton(onClick = onClear) { Text("Remove") }
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    )
}

/** The current location, or null when it cannot be determined. */
@SuppressLint("MissingPermission")
private suspend fun currentLocation(context: Context): Pair<Double, Double>? =
    suspendCancellableCoroutine { cont ->
        // Any failure, a missing permission included, is reported as no location.
        try {
            // Asks for one balanced-power fix with no cancellation token, so the continuation is
            // resumed only from one of these two listeners.
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener { location ->
                    cont.resume(location?.let { it.latitude to it.longitude })
                }
                .addOnFailureListener { cont.resume(null) }
        } catch (_: Throwable) {
            // Only exceptions thrown while building the request reach here; a failed task goes
            // through the failure listener instead.
            cont.resume(null)
        }
    }
