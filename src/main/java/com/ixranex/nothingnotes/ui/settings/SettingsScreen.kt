package com.ixranex.nothingnotes.ui.settings

import android.widget.Toast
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
    // remember has no keys, so availability is checked once. Enrolling a fingerprint while this
    // screen stays composed won't update the subtitle until the screen is recreated.
    val canUseBiometrics = remember { BiometricUnlock.isAvailable(settingsContext) }
    val haptics by vm.haptics.collectAsState()
    val gestureActions by vm.gestureActions.collectAsState()
    // Plain remember, so an open gesture picker is lost on a configuration change. The PIN dialogs
    // below use rememberSaveable and survive it.
    var pickingFor by remember { mutableStateOf<Gesture?>(null) }
    val vaultUri by vm.vaultUri.collectAsState()
    val vaultResult by vm.vaultResult.collectAsState()
    val vaultBusy by vm.vaultBusy.collectAsState()
    val context = LocalContext.current
    // The callback gets null when the user backs out of the folder picker. Only a real pick
    // reaches the view model.
    val vaultPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> if (uri != null) vm.chooseVault(uri) }
    // Runs once when the screen enters composition, not on recomposition, so a vault message left
    // from an earlier visit is cleared.
    LaunchedEffect(Unit) { vm.clearVaultResult() }
    val backupResult by vm.backupResult.collectAsState()
    val backupBusy by vm.backupBusy.collectAsState()
    // The launch argument is the suggested file name. The user can still rename or cancel, and
    // cancel yields null.
    val exportPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) vm.exportTo(uri) }
    // Takes an array of MIME types. Only application/json documents are offered for import.
    val importPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.importFrom(uri) }
    // Same one-shot reset as for the vault message, here for the backup result.
    LaunchedEffect(Unit) { vm.clearBackupResult() }
    // Saveable so a half-entered PIN flow isn't dropped on rotation.
    var showPinDialog by rememberSaveable { mutableStateOf(false) }
    var showRemovePinDialog by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                }
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Appearance
            SectionLabel("Appearance")
            ThemeRow(current = themeMode, onSelect = vm::setTheme)
            TextSizeRow(scale = textScale, onChange = vm::setTextScale)
            SwitchRow(
                title = "Reduce motion",
                subtitle = "Replace physics animations with instant transitions",
                checked = reduceMotion,
                onCheckedChange = vm::setReduceMotion
            )
            SwitchRow(
                title = "Device feel",
                subtitle = "Matte haptic clicks instead of loud vibration",
                checked = haptics,
                onCheckedChange = vm::setHaptics
            )
            Spacer(modifier = Modifier.height(20.dp))

            // Private vault
            SectionLabel("Private vault")
            // The toast is shown only when turning the switch on. Turning it off goes straight to
            // the view model.
            SwitchRow(
                title = "Unlock with fingerprint",
                subtitle = if (canUseBiometrics) {
                    "Use your fingerprint instead of the PIN to open private notes."
                } else {
                    "Not available: set up a fingerprint in device Settings first."
                },
                checked = biometricUnlock,
                onCheckedChange = { on ->
                    if (on) Toast.makeText(
                        context,
                        "Authenticate to turn on fingerprint unlock",
                        Toast.LENGTH_SHORT
                    ).show()
                    vm.setBiometricUnlock(on, context)
                }
            )
            // Whether a PIN exists picks both this label and the PinDialog mode (CHANGE vs SET)
            // below.
            ClickableRow(
                title = if (pinSet) "Change PIN" else "Set up PIN",
                subtitle = "Private notes stay locked when the app closes",
                onClick = { showPinDialog = true }
            )
            ClickableRow(
                title = "Browse private notes",
                subtitle = "Open the locked category while it's unlocked",
                onClick = onOpenPrivate
            )
            // Removing the vault only makes sense once a PIN exists, so the row is hidden
            // otherwise.
            if (pinSet) {
                ClickableRow(
                    title = "Remove private vault",
                    subtitle = "Moves all private notes back to the inbox (unencrypted)",
                    onClick = { showRemovePinDialog = true }
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Gestures
            SectionLabel("Gestures")
            // One row per Gesture entry, in enum order. A gesture missing from the saved map shows
            // its default action, the same fallback the picker uses.
            Gesture.entries.forEach { gesture ->
                ClickableRow(
                    title = gesture.label,
                    subtitle = gestureActions[gesture]?.label ?: gesture.default.label,
                    onClick = { pickingFor = gesture }
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Folders
            SectionLabel("Organisation")
            ClickableRow(
                title = "Manage folders",
                subtitle = "Create, rename and delete top-level folders",
                onClick = onOpenFolders
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Obsidian vault sync
            SectionLabel("Vault sync")
            // With no folder chosen, the subtitle ignores vaultBusy. When a folder is set,
            // "Exporting…" wins over the linked message. launch(null) opens the picker with no
            // starting folder.
            ClickableRow(
                title = if (vaultUri == null) "Choose Obsidian vault folder"
                        else "Change vault folder",
                subtitle = if (vaultUri == null) {
                    "Export notes to .md files your vault can index (opt-in)"
                } else if (vaultBusy) {
                    "Exporting…"
                } else {
                    "Exported. Linked: vault notes import back as linked notes"
                },
                onClick = { vaultPicker.launch(null) }
            )
            // While busy, none of these rows is composed, so a second export, a scan or an unlink
            // can't be started mid-run.
            vaultUri?.let { uri ->
                if (!vaultBusy) {
                    ClickableRow(
                        title = "Export all notes now",
                        subtitle = "Write every local note to the chosen folder",
                        onClick = vm::exportVault
                    )
                    ClickableRow(
                        title = "Pick up vault changes",
                        subtitle = "Import new or edited .md files from the folder",
                        onClick = vm::scanVault
                    )
                    ClickableRow(
                        title = "Stop exporting to vault",
                        subtitle = "Local notes keep their files; nothing is deleted",
                        onClick = { vm.clearVault() }
                    )
                }
            }
            // The vault progress bar lives inside the message block, so it shows only when
            // vaultBusy and a result message are both present.
            vaultResult?.let { msg ->
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
                    if (vaultBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(
                        text = msg,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Data: portable JSON backup
            SectionLabel("Data")
            ClickableRow(
                title = "Export backup",
                subtitle = "Write all notes, folders, tags and todos to a JSON file",
                onClick = { exportPicker.launch("nothing-notes-backup.json") }
            )
            ClickableRow(
                title = "Import backup",
                subtitle = "Merge notes from a Nothing Notes JSON backup",
                onClick = { importPicker.launch(arrayOf("application/json")) }
            )
            // Unlike the vault section, backup progress shows independently of whether a result
            // message exists.
            if (backupBusy) LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            )
            backupResult?.let { msg ->
                Text(
                    text = msg,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            ClickableRow(
                title = "Recently deleted",
                subtitle = "Restore or permanently delete trashed notes",
                onClick = onOpenTrash
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // Gesture action picker
    pickingFor?.let { gesture ->
        val current = gestureActions[gesture] ?: gesture.default
        // Picking an action saves it immediately and closes the dialog. Dismissing saves nothing.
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

    // The dialog closes only after setPin is called. Dismissing leaves any existing PIN untouched.
    if (showPinDialog) {
        PinDialog(
            mode = if (pinSet) PinDialog.Mode.CHANGE else PinDialog.Mode.SET,
            verifyOld = { old -> vm.verifyPin(old) },
            onSet = { newPin ->
                vm.setPin(newPin)
                showPinDialog = false
            },
            onDismiss = { showPinDialog = false }
        )
    }
    // The vault is cleared only after the current PIN verifies. Dismissing or a failed check
    // leaves it in place.
    if (showRemovePinDialog) {
        PinDialog(
            mode = PinDialog.Mode.VERIFY,
            verifyOld = { pin -> vm.verifyPin(pin) },
            onVerified = {
                vm.clearPin()
                showRemovePinDialog = false
            },
            onDismiss = { showRemovePinDialog = false }
        )
    }
}

@Composable
internal fun SectionLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
internal fun ThemeRow(current: ThemeMode, onSelect: (ThemeMode) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row into three equal-width options.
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
    // A selected option grows 2% with a slightly bouncy spring.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.02f else 1f,
        animationSpec = spring(dampingRatio = 0.58f, stiffness = 1500f),
        label = "theme-preview-scale"
    )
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
    // Colours are chosen by the display label, not by ThemeMode. Renaming "Light" or "Dark" in
    // ThemeRow silently drops that option to the surfaceVariant fallback used for "System".
    val bg = when (mode) {
        "Light" -> Color(0xFFF4F4F1)
        "Dark" -> Color(0xFF050505)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Only "Light" gets a dark line. "System" shares the light line with "Dark".
    val line = if (mode == "Light") Color(0xFF222222) else Color(0xFFEDEDED)
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 22.dp)
            .background(bg, RoundedCornerShape(6.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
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
    val haptic = LocalHapticBus.current
    // Whole row toggles, with a haptic tick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                haptic.release()
                onCheckedChange(!checked)
            }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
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
        // The lever has its own clickable, which takes the tap before the row's, so one tap
        // toggles once and ticks the haptic once.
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
        Text(
            text = "Aa — the quick brown fox",
            style = sample,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1
        )
        // steps = 4 gives six snap points 0.15 apart: 0.85, 1.0, 1.15, 1.3, 1.45, 1.6. onChange
        // fires for every snapped value during a drag, not only on release.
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
    // dampingRatio below 1 lets progress overshoot past 0 or 1 briefly, so the thumb and glow
    // swing slightly beyond their end positions.
    val progress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
        label = "lever-switch"
    )
    // Tied to the checked state, not to touch: an "on" switch stays 4% larger.
    val pressScale by animateFloatAsState(
        targetValue = if (checked) 1.04f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "lever-scale"
    )
    // The inner area is 58dp minus 2×4dp padding, which is 50dp wide. A 26dp thumb moved 24dp ends
    // flush at 50dp.
    Box(
        modifier = Modifier
            .size(width = 58.dp, height = 34.dp)
            .scale(pressScale)
            .background(
                if (checked) liquid.accent.copy(alpha = 0.92f)
                else MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(50)
            )
            .clickable { onCheckedChange(!checked) }
            .padding(4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The glow centre runs from 12dp to 34dp and its radius from 10dp to 16dp as progress goes
        // from 0 to 1. It is brighter when checked.
        Canvas(modifier = Modifier.matchParentSize()) {
            val cy = size.height / 2f
            // For example, halfway through (progress 0.5) the centre sits at 12 + 11 = 23dp.
            val x = 12.dp.toPx() + progress * 22.dp.toPx()
            drawCircle(
                color = Color.White.copy(alpha = if (checked) 0.22f else 0.08f),
                radius = 10.dp.toPx() + progress * 6.dp.toPx(),
                center = Offset(x, cy)
            )
        }
        // translationX is applied in the graphics layer, so the thumb moves without re-measuring
        // the Box. It also grows up to 8% when on.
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
        // The icon and its 16dp gap are added only when leadingIcon is given. Rows without one
        // align text to the padding edge.
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.size(16.dp))
        }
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

@Composable
private fun GestureActionDialog(
    gesture: Gesture,
    current: GestureAction,
    onPick: (GestureAction) -> Unit,
    onDismiss: () -> Unit
) {
    // The only button is Cancel. Picking a row is what applies a choice.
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
                        // The radio and its row both call onPick, so tapping either applies the
                        // action.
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
