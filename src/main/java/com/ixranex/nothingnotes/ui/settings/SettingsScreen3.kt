package com.ixranex.nothingnotes.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixranex.nothingnotes.data.Backup
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.data.ThemeMode
import com.ixranex.nothingnotes.data.Vault
import com.ixranex.nothingnotes.update.AppUpdate
import com.ixranex.nothingnotes.util.parallax

/**
 * Holds State objects rather than plain values so that each .value read inside invoke happens
 * during composition and recomposes this screen when that state changes.
 */
internal class SettingsScreen3(
    private val vm: SettingsViewModel,
    private val canUseBiometrics: Boolean,
    private val onOpenFolders: () -> Unit,
    private val onOpenPrivate: () -> Unit,
    private val onOpenTrash: () -> Unit,
    private val showPinDialog: MutableState<Boolean>,
    private val showRemovePinDialog: MutableState<Boolean>,
    private val vaultPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val themeMode: State<ThemeMode>,
    private val reduceMotion: State<Boolean>,
    private val haptics: State<Boolean>,
    private val textScale: State<Float>,
    private val biometricUnlock: State<Boolean>,
    private val pinSet: State<Boolean>,
    private val gestureActions: State<Map<Gesture, GestureAction>>,
    private val pickingFor: MutableState<Gesture?>,
    private val vaultUri: State<String>,
    private val vaultBusy: State<Boolean>,
    private val vaultResult: State<String?>,
    private val backupBusy: State<Boolean>,
    private val backupResult: State<String?>,
) {

    @Composable
    fun invoke(pad: PaddingValues) {
        Column(
            Modifier
                .parallax(0.15f)
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
                }
                Spacer(Modifier.size(4.dp))
                Text(
                    "SETTINGS",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.height(8.dp))

            SectionLabel("APPEARANCE")
            ThemeRow(themeMode.value, vm::setThemeMode)
            Spacer(Modifier.height(20.dp))

            SectionLabel("ACCESSIBILITY")
            SwitchRow("Reduce motion", "Minimise motion-heavy transitions", reduceMotion.value, vm::setReduceMotion)
            SwitchRow("Haptic feedback", "Taps and gestures use subtle vibration", haptics.value, vm::setHaptics)
            TextSizeRow(textScale.value, vm::setTextScale)
            // On devices without biometrics the switch is hidden. The stored setting is not
            // changed here.
            if (canUseBiometrics) {
                SwitchRow(
                    "Fingerprint unlock",
                    "Open the private folder without typing the PIN",
                    biometricUnlock.value,
                    vm::setBiometricUnlock,
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("ORGANISATION")
            ClickableRow("Manage folders", "Create, rename, delete folders", onClick = onOpenFolders)
            ClickableRow("Private folder", "Open PIN-protected notes", Icons.Outlined.Lock, onOpenPrivate)
            Spacer(Modifier.height(20.dp))

            SectionLabel("PRIVACY")
            ClickableRow("Trash bin", "Deleted notes are kept for 30 days", Icons.Outlined.RestoreFromTrash, onOpenTrash)
            ClickableRow(
                if (pinSet.value) "Change private folder PIN" else "Set up private folder PIN",
                if (pinSet.value) "PIN is set" else "4-digit PIN for locked folders",
                Icons.Outlined.Lock,
                { showPinDialog.value = true },
            )
            // Removal is offered only once a PIN exists. The row above switches between set-up and
            // change wording on the same flag.
            if (pinSet.value) {
                ClickableRow(
                    "Remove PIN",
                    "All private folders will be inaccessible until re-set",
                    Icons.Outlined.LockOpen,
                    { showRemovePinDialog.value = true },
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("SHORTCUTS")
            Text(
                "Inside a note. Pick what each one does.",
                Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            for (gesture in Gesture.entries) {
                // A gesture with no stored entry shows its own default, so an empty map lists
                // every gesture with its default action.
                val action = gestureActions.value[gesture] ?: gesture.default
                ClickableRow(
                    gesture.label,
                    action.label + " \u00b7 " + gesture.detail,
                    Icons.Outlined.TouchApp,
                    { pickingFor.value = gesture },
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("FOLDER")
            ClickableRow(
                if (vaultUri.value.isBlank()) "Choose a folder" else "Change folder",
                if (vaultUri.value.isBlank()) {
                    "Keep notes in step with a folder \u2014 a vault, Essential Space, anything"
                } else {
                    // Keyed on the URI string, so the folder name is looked up again only when a
                    // different folder is chosen, not on every recomposition.
                    val name = remember(vaultUri.value) {
                        Vault.folderName(context, Uri.parse(vaultUri.value))
                    }
                    // An empty or blank name from the lookup falls back to a generic label, so the
                    // subtitle is never blank.
                    name.ifBlank { "Folder chosen" }
                },
                Icons.Outlined.FolderOpen,
                { vaultPicker.launch(null) },
            )
            // Sync and forget act on a linked folder, so they are shown only when a URI is stored.
            if (vaultUri.value.isNotBlank()) {
                ClickableRow(
                    "Sync now",
                    "Both ways \u2014 changes here go back to the files too",
                    Icons.Outlined.Sync,
                    { vm.syncVault() },
                )
                ClickableRow(
                    "Forget this folder",
                    "Notes already read stay \u2014 only the link is dropped",
                    onClick = { vm.forgetVault() },
                )
            }
            // Busy wins over a stored result: while reading, the progress text replaces any
            // earlier message, and the result only shows once vaultBusy is false.
            if (vaultBusy.value || vaultResult.value != null) {
                Text(
                    if (vaultBusy.value) "Reading the folder\u2026" else vaultResult.value ?: "",
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("BACKUP")
            ClickableRow(
                "Save a backup",
                "Every note, folder and list in one file",
                Icons.Outlined.Upload,
                { exportPicker.launch(Backup.suggestedFileName()) },
            )
            ClickableRow(
                "Restore from a backup",
                "Adds what is missing \u2014 nothing is overwritten",
                Icons.Outlined.Download,
                { importPicker.launch(arrayOf("application/json", "text/plain", "*/*")) },
            )
            // Busy text and the last result are independent, so both can be on screen at the same
            // time.
            if (backupBusy.value) {
                Text(
                    "Working\u2026",
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            backupResult.value?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("ABOUT")
            var newVersion by remember { mutableStateOf<Int?>(null) }
            // Looks for a newer build once when the screen is shown
            LaunchedEffect(Unit) {
                newVersion = AppUpdate.check(context)
            }
            // Without a key this runs once for the life of the composition. A failed package
            // lookup and a null versionName both show "?".
            val version = remember {
                runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull() ?: "?"
            }
            // The update row appears only after the check returns a version, so it can pop in
            // after the rest of the screen has drawn.
            newVersion?.let {
                ClickableRow(
                    "Update to version $it",
                    "Downloads from the dashboard and opens the installer",
                    Icons.Outlined.Download,
                    { AppUpdate.install(context) },
                )
            }
            ClickableRow("Nothing Notes", "Version $version - Local-only, no account required", onClick = {})
            Spacer(Modifier.height(32.dp))
        }
    }
}
