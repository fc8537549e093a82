/*
 * Shows the settings screen: it reads each preference from SettingsViewModel as Compose state,
 * draws the options in labelled sections, and sends each tap to a view model setter, a navigation
 * callback or a system document picker. Local flags (pickingFor, showPinDialog,
 * showRemovePinDialog) are set by rows inside the scrolling column. They are read after the
 * Scaffold to draw the gesture picker and the PIN dialogs on top. The smaller composables below
 * supply the row styles: a plain tappable row, a row with an animated lever switch, a theme
 * chooser with mini previews and a text-size slider with a live sample.
 */
package com.ixranex.nothingnotes.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.data.ThemeMode
import com.ixranex.nothingnotes.ui.components.PinDialog
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.BiometricUnlock
import com.ixranex.nothingnotes.util.LocalHapticBus
import android.net.Uri
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Upload
import com.ixranex.nothingnotes.data.Backup
import com.ixranex.nothingnotes.data.Vault
import com.ixranex.nothingnotes.update.AppUpdate
import com.ixranex.nothingnotes.util.parallax

/**
 * Every view model flow is collected with collectAsState, so any change to a stored setting
 * recomposes the screen and the rows show the new value. The three navigation callbacks are passed
 * straight to their rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenFolders: () -> Unit,
    onOpenPrivate: () -> Unit,
    onOpenTrash: () -> Unit,
    vm: SettingsViewModel = viewModel()
) {
    val themeMode by vm.themeMode.collectAsState()
    val pinSet by vm.pinSet.collectAsState()
    val reduceMotion by vm.reduceMotion.collectAsState()
    val textScale by vm.textScale.collectAsState()
    val biometricUnlock by vm.biometricUnlock.collectAsState()
    val settingsContext = LocalContext.current
    // Remembered without keys, so availability is checked once when the screen enters composition.
    // The subtitle text depends on it, but the switch row is drawn either way.
    val canUseBiometrics = remember { BiometricUnlock.isAvailable(settingsContext) }
    val hapticsEnabled by vm.hapticsEnabled.collectAsState()
    val gestureActions by vm.gestureActions.collectAsState()
    // The gesture whose action picker is open; null means no picker. A shortcut row sets it, and
    // picking or dismissing clears it. It uses plain remember, so unlike the PIN dialog flags it
    // does not survive a configuration change.
    var pickingFor by remember { mutableStateOf<Gesture?>(null) }
    val vaultUri by vm.vaultUri.collectAsState()
    val vaultResult by vm.vaultResult.collectAsState()
    val vaultBusy by vm.vaultBusy.collectAsState()
    // Reads the same LocalContext as settingsContext, so within one composition both names refer
    // to the same object.
    val context = LocalContext.current
    // OpenDocumentTree takes an optional starting location as input. A cancelled picker returns
    // null, which is ignored, so only a real selection reaches chooseVault.
    val vaultPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> if (uri != null) vm.chooseVault(uri) }
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition, so a message from an earlier visit is cleared on return.
    LaunchedEffect(Unit) { vm.clearVaultResult() }
    val backupResult by vm.backupResult.collectAsState()
    val backupBusy by vm.backupBusy.collectAsState()
    // CreateDocument takes the suggested file name as its launch input and creates a document of
    // the given MIME type. A null URI from a cancelled dialog is ignored.
    val exportPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) vm.exportTo(uri) }
    // Takes an array of MIME types; the import row offers JSON, plain text and any file.
    val importPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.importFrom(uri) }
    // Clears an old backup message once per entry, in the same way as the vault result above.
    LaunchedEffect(Unit) { vm.clearBackupResult() }
    // rememberSaveable keeps these flags across rotation and saved-state restore, so an open PIN
    // dialog is shown again afterwards.
    var showPinDialog by rememberSaveable { mutableStateOf(false) }
    var showRemovePinDialog by rememberSaveable { mutableStateOf(false) }

    // Insets come from the system bars. The Scaffold padding is applied inside the column, so the
    // whole page, header included, scrolls as one.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars
    ) { padding ->
        Column(
            Modifier
                .parallax(0.15f)
                .padding(padding)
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
            // The function reference is called by ThemeRow with whichever mode was tapped.
            ThemeRow(themeMode, vm::setTheme)
            Spacer(Modifier.height(20.dp))

            SectionLabel("ACCESSIBILITY")
            SwitchRow("Reduce motion", "Minimise motion-heavy transitions", reduceMotion, vm::setReduceMotion)
            SwitchRow("Haptic feedback", "Taps and gestures use subtle vibration", hapticsEnabled, vm::setHaptics)
            // The slider reports each movement, so setTextScale is called repeatedly while
            // dragging, not only on release.
            TextSizeRow(textScale, vm::setTextScale)
            // On devices without biometrics the row says so. Turning it on asks the biometric
            // prompt first (setBiometricUnlock); turning it off goes straight to the view model.
            SwitchRow(
                "Fingerprint unlock",
                if (canUseBiometrics) "Open the private folder without typing the PIN"
                else "Not available: set up a fingerprint in device Settings first.",
                biometricUnlock,
                { on -> vm.setBiometricUnlock(on, context) },
            )
            Spacer(Modifier.height(20.dp))

            SectionLabel("ORGANISATION")
            ClickableRow("Manage folders", "Create, rename, delete folders", onClick = onOpenFolders)
            ClickableRow("Private folder", "Open PIN-protected notes", Icons.Outlined.Lock, onOpenPrivate)
            Spacer(Modifier.height(20.dp))

            SectionLabel("PRIVACY")
            ClickableRow("Trash bin", "Deleted notes are kept for 30 days", Icons.Outlined.RestoreFromTrash, onOpenTrash)
            // Title and subtitle follow pinSet. The same showPinDialog flag opens the PIN dialog,
            // and pinSet decides later whether it runs in SET or CHANGE mode.
            ClickableRow(
                if (pinSet) "Change private folder PIN" else "Set up private folder PIN",
                if (pinSet) "PIN is set" else "4-digit PIN for locked folders",
                Icons.Outlined.Lock,
                { showPinDialog = true },
            )
            // The remove row exists only while a PIN is set. It opens a separate verify-only
            // dialog rather than clearing anything directly.
            if (pinSet) {
                ClickableRow(
                    "Remove PIN",
                    "All private folders will be inaccessible until re-set",
                    Icons.Outlined.LockOpen,
                    { showRemovePinDialog = true },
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
            // One row per Gesture entry, in declaration order. A gesture with no saved choice
            // falls back to its default. For example, with an empty map every row shows the
            // default action's label, a middle dot, then the gesture's detail.
            for (gesture in Gesture.entries) {
                val action = gestureActions[gesture] ?: gesture.default
                ClickableRow(
                    gesture.label,
                    action.label + " \u00b7 " + gesture.detail,
                    Icons.Outlined.TouchApp,
                    { pickingFor = gesture },
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("FOLDER")
            // A blank vaultUri string means no folder is linked. Title, subtitle and the extra
            // rows below all branch on that.
            ClickableRow(
                if (vaultUri.isBlank()) "Choose a folder" else "Change folder",
                if (vaultUri.isBlank()) {
                    "Keep notes in step with a folder \u2014 a vault, Essential Space, anything"
                } else {
                    // Keyed on vaultUri, so the folder name is looked up again only when the
                    // stored URI changes, not on every recomposition. A blank name falls back to
                    // "Folder chosen".
                    val name = remember(vaultUri) {
                        Vault.folderName(context, Uri.parse(vaultUri))
                    }
                    name.ifBlank { "Folder chosen" }
                },
                Icons.Outlined.FolderOpen,
                { vaultPicker.launch(null) },
            )
            // Sync and forget are offered only while a folder is linked.
            if (vaultUri.isNotBlank()) {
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
            // The busy text takes priority over any result. The line is drawn only while busy or
            // when a result exists. The elvis fallback is needed because a delegated nullable
            // property cannot be smart-cast.
            if (vaultBusy || vaultResult != null) {
                Text(
                    if (vaultBusy) "Reading the folder\u2026" else vaultResult ?: "",
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("BACKUP")
            // suggestedFileName only pre-fills the save dialog; the user can rename the file, and
            // exportTo receives whichever URI is finally created.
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
            // Busy and result are separate states, so "Working…" and an older result line can
            // appear together.
            if (backupBusy) {
                Text(
                    "Working\u2026",
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            backupResult?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("ABOUT")
            // Declared inside the column content, so remember ties it to this position in the
            // composition. It stays null until the update check below finishes, or stays null if
            // there is nothing newer.
            var newVersion by remember { mutableStateOf<Int?>(null) }
            // Looks for a newer build once when the screen is shown; a version the user skipped
            // stays hidden, a new one is also announced in a notification.
            LaunchedEffect(Unit) {
                // takeUnless drops the version when dismissed reports it as skipped. For example,
                // if available returns 42 and 42 was skipped, newVersion stays null, no rows
                // appear and notify is not called.
                newVersion = AppUpdate.available(context)?.takeUnless { AppUpdate.dismissed(context, it) }
                newVersion?.let { AppUpdate.notify(context, it) }
            }
            // Read once per entry. An exception from getPackageInfo, or a null versionName, both
            // end up showing "?".
            val version = remember {
                runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull() ?: "?"
            }
            // Both update rows appear together, and only when a newer, unskipped version was
            // found.
            newVersion?.let {
                ClickableRow(
                    "Update to version $it",
                    "Downloads from the dashboard and opens the installer",
                    Icons.Outlined.Download,
                    { AppUpdate.install(context) },
                )
                // Setting newVersion to null right after dismiss hides both rows at once, without
                // waiting for another check.
                ClickableRow(
                    "Skip version $it",
                    "Hides this update until a newer one is published",
                    onClick = { AppUpdate.dismiss(context, it); newVersion = null },
                )
            }
            // The empty onClick keeps this row's tap effect while doing nothing.
            ClickableRow("Nothing Notes", "Version $version - Local-only, no account required", onClick = {})
            Spacer(Modifier.height(32.dp))
        }
    }

    // Gesture action picker
    pickingFor?.let { gesture ->
        val current = gestureActions[gesture] ?: gesture.default
        // Choosing saves the action and closes the dialog. Dismissing only closes it, so the
        // stored action stays as it was.
        GestureActionDialog(
            gesture = gesture,
            current = current,
            onPick = { action ->
                vm.setGesture(gesture, action)
                pickingFor = null
            },
            onDismiss = { pickingFor = null }
        )
    }

    // The mode is read when the dialog is composed: CHANGE when a PIN exists, so verifyPin is
    // offered to check the old one, otherwise SET. The dialog closes only through onSet or
    // dismissal.
    if (showPinDialog) {
        PinDialog(
            mode = if (pinSet) PinDialog.Mode.CHANGE else PinDialog.Mode.SET,
            verify = { old -> vm.verifyPin(old) },
            onSet = { newPin ->
                vm.setPin(newPin)
                showPinDialog = false
            },
            onDismiss = { showPinDialog = false }
        )
    }
    // The PIN is cleared only after the current PIN verifies; locked folders stay locked until a
    // new PIN is set. Dismissing or a failed check leaves it in place.
    if (showRemovePinDialog) {
        PinDialog(
            mode = PinDialog.Mode.VERIFY,
            verify = { pin -> vm.verifyPin(pin) },
            onVerified = {
                vm.clearPin()
                showRemovePinDialog = false
            },
            onDismiss = { showRemovePinDialog = false }
        )
    }
}

/**
 * A small section header whose 20 dp horizontal inset lines up with the rows' text padding.
 */
@Composable
internal fun SectionLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Three equal-width options. Each compares current with its own mode, so at most one is
 * highlighted, and onSelect receives the tapped mode.
 */
@Composable
internal fun ThemeRow(current: ThemeMode, onSelect: (ThemeMode) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The label string also chooses the mini preview colours, so renaming "Light" or "Dark"
        // would change the preview as well.
        ThemeOption("System", current == ThemeMode.SYSTEM, Modifier.weight(1f)) { onSelect(ThemeMode.SYSTEM) }
        ThemeOption("Light", current == ThemeMode.LIGHT, Modifier.weight(1f)) { onSelect(ThemeMode.LIGHT) }
        ThemeOption("Dark", current == ThemeMode.DARK, Modifier.weight(1f)) { onSelect(ThemeMode.DARK) }
    }
}

@Composable
private fun ThemeOption(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The selected option grows to 1.02 on a spring with damping below 1, so it overshoots
    // slightly before settling.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.02f else 1f,
        animationSpec = spring(dampingRatio = 0.58f, stiffness = 1500f),
        label = "theme-preview-scale"
    )
    // Selection swaps both the fill (primary against surface) and the label colour, while the
    // outline stays the same for all three options.
    Surface(
        modifier = modifier
            .height(48.dp)
            .scale(scale)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ThemeMiniPreview(mode = label, selected = selected)
            Text(
                text = label.uppercase(),
                color = if (selected) MaterialTheme.colorScheme.onPrimary
                else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

@Composable
private fun ThemeMiniPreview(mode: String, selected: Boolean) {
    val liquid = LocalLiquid.current
    // Colours are picked by comparing label strings. Any label other than "Light" or "Dark", such
    // as "System", uses the current theme's surfaceVariant, so that preview follows the active
    // theme. The line colour is dark only for "Light".
    val bg = when (mode) {
        "Light" -> Color(0xFFF4F4F1)
        "Dark" -> Color(0xFF050505)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val line = if (mode == "Light") Color(0xFF222222) else Color(0xFFEDEDED)
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 22.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Children stack from the top-left: a short bar at 78% alpha, a longer faint bar pinned
        // bottom-left, and an accent dot at top-right that grows from 5 to 7 dp when selected.
        Box(
            Modifier
                .size(width = 14.dp, height = 3.dp)
                .background(line.copy(alpha = 0.78f), RoundedCornerShape(50))
        )
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .size(width = 20.dp, height = 5.dp)
                .background(line.copy(alpha = 0.24f), RoundedCornerShape(50))
        )
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(if (selected) 7.dp else 5.dp)
                .background(liquid.accent, RoundedCornerShape(50))
        )
    }
}

@Composable
internal fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The haptic bus comes from a composition local, so a provider must exist above this row. Both
    // tap paths call release() before the setting callback.
    val haptic = LocalHapticBus.current
    // Whole row toggles, with a haptic tick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // A tap anywhere on the row flips the current value, so the callback gets
                // !checked.
                haptic.release()
                onCheckedChange(!checked)
            }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the leftover width, which keeps the switch pinned to the
        // right edge however long the subtitle is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(modifier = Modifier.size(16.dp))
        // The switch handles its own tap, so tapping the lever toggles once through this lambda
        // rather than through the row's clickable.
        LeverSwitch(checked = checked) {
            haptic.release()
            onCheckedChange(it)
        }
    }
}

@Composable
internal fun TextSizeRow(scale: Float, onChange: (Float) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text(
            text = "Text size",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = "Make the text in your notes smaller or larger",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(10.dp))
        // A live sample of the body text at the chosen scale.
        val sample = MaterialTheme.typography.bodyLarge.copy(
            fontSize = MaterialTheme.typography.bodyLarge.fontSize * scale
        )
        // maxLines = 1 keeps the sample to one line, so at large scales the text is cut off
        // instead of pushing the slider down.
        Text(
            text = "Aa — the quick brown fox",
            style = sample,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1
        )
        // steps = 4 adds four stops between the ends, giving six positions 0.15 apart: 0.85, 1.0,
        // 1.15, 1.3, 1.45 and 1.6.
        Slider(
            value = scale,
            onValueChange = onChange,
            valueRange = 0.85f..1.6f,
            steps = 4
        )
    }
}

@Composable
private fun LeverSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val liquid = LocalLiquid.current
    // progress drives the knob offset and the halo's position and size. With damping 0.45 the
    // spring overshoots, so the knob briefly passes its end point before settling.
    val progress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
        label = "lever-switch"
    )
    val checkedScale by animateFloatAsState(
        targetValue = if (checked) 1.04f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "lever-scale"
    )
    // The 58×34 dp track minus 4 dp padding leaves 50×26 dp inside. A 26 dp knob shifted 24 dp
    // ends exactly at 50 dp, flush with the inner edge.
    Box(
        modifier = Modifier
            .size(width = 58.dp, height = 34.dp)
            .scale(checkedScale)
            .background(
                if (checked) liquid.accent.copy(alpha = 0.92f)
                else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(50)
            )
            .clickable { onCheckedChange(!checked) }
            .padding(4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The canvas fills the padded 50×26 dp area, so cy is 13 dp. The halo centre moves from 12
        // to 34 dp and its radius from 10 to 16 dp, while the knob centre moves from 13 to 37 dp.
        Canvas(modifier = Modifier.matchParentSize()) {
            val cy = size.height / 2f
            val x = 12.dp.toPx() + progress * 22.dp.toPx()
            drawCircle(
                color = Color.White.copy(alpha = if (checked) 0.22f else 0.08f),
                radius = 10.dp.toPx() + progress * 6.dp.toPx(),
                center = Offset(x, cy)
            )
        }
        // graphicsLayer translation moves only the drawing, not the layout, so the knob keeps its
        // CenterStart slot while it slides.
        Box(
            modifier = Modifier
                .size(26.dp)
                .graphicsLayer { translationX = 24.dp.toPx() * progress }
                .scale(1f + progress * 0.08f)
                .background(
                    color = if (checked) MaterialTheme.colorScheme.onSecondary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    shape = RoundedCornerShape(50)
                )
                .align(Alignment.CenterStart)
        )
    }
}

/**
 * A tappable row with an optional icon. With no icon, the spacer is skipped and the text starts at
 * the row padding. The icon has no content description, so accessibility reads only the text.
 */
@Composable
internal fun ClickableRow(
    title: String,
    subtitle: String,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.size(16.dp))
        }
        // The text column fills the remaining width, so long subtitles wrap rather than run off
        // the row.
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * The confirm slot holds only Cancel, which dismisses. Picking any row, including the current
 * action, calls onPick. The list is capped at 420 dp and scrolls beyond that.
 */
@Composable
private fun GestureActionDialog(
    gesture: Gesture,
    current: GestureAction,
    onPick: (GestureAction) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(gesture.label) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                GestureAction.entries.forEach { action ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(action) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio and its row both call onPick, so tapping either one selects
                        // the action.
                        RadioButton(selected = action == current, onClick = { onPick(action) })
                        Spacer(modifier = Modifier.width(4.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = action.label,
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onBackground
                            )
                            Text(
                                text = action.detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    )
}
