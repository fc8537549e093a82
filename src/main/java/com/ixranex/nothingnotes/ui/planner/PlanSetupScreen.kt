/*
 * Shows the setup form for a study plan read from one note, driven entirely by the SetupState that
 * PlannerViewModel exposes through `setup`. The screen asks the view model to load the note, then
 * shows a loading message, a hint about the note format, or the full form, depending on that
 * state. User choices go straight to view model setters. The date and time dialogs are opened by
 * local boolean flags that a pick or a dismiss clears again. The helpers below build the
 * rows, chips, calendar list, main button, picker dialogs and time labels that the form uses.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.ui.components.GlassButton
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus
import java.time.LocalDate

/** Compact date label used by the setup screen ("EEE d MMM"). */
internal val DAY_FMT = java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.getDefault())

/**
 * Setup screen for the study planner. It loads the plan from the given note and lets the user
 * pick the start date, the study and digest times and a Google calendar.
 */
@Composable
fun PlanSetupScreen(
    noteId: Long,
    onBack: () -> Unit,
    onOpenPlanner: () -> Unit,
    vm: PlannerViewModel = viewModel()
) {
    // Every branch below reads from this one snapshot, so a new state emitted by the view model
    // recomposes the title, the loading and empty checks, and the form together.
    val setupState = vm.setup.collectAsState()
    val s by setupState
    // Both values come from composition locals and are passed down into the content so the rows
    // can play haptics and use the liquid theme colours.
    val haptics = LocalHapticBus.current
    val liquid = LocalLiquid.current
    val context = LocalContext.current

    // Ask for calendar access; the calendar list is reloaded afterwards.
    val permLauncher = rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { vm.refreshCalendars() }

    // Notification permission request; the result is not used.
    val notifLauncher = rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { }

    // Keyed on noteId, so the load runs once when the screen enters and again only if a different
    // note id is passed, not on every recomposition.
    LaunchedEffect(noteId) { vm.loadNote(noteId) }

    // Each flag opens one dialog and is cleared by that dialog's pick or dismiss callback. They
    // use remember rather than rememberSaveable, so an open dialog is lost if the activity is
    // recreated.
    var showDate by remember { mutableStateOf(false) }
    var showStartTime by remember { mutableStateOf(false) }
    val showDigestTimeState = remember { mutableStateOf(false) }
    var showDigestTime by showDigestTimeState

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.systemBars
    ) { pad ->
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.padding(pad).fillMaxSize()) {
                // A blank note title falls back to the word "note", so the bar reads "Plan note"
                // instead of a bare "Plan ".
                Topbar(
                    title = "Plan ${s.noteTitle.ifBlank { "note" }}",
                    leading = { Dot(onClick = { haptics.click(); onBack() }, icon = NnSymbols.ArrowLeft, description = "Back") },
                    trailing = { Dot(onClick = { haptics.click(); onOpenPlanner() }, icon = NnSymbols.Grid, description = "Planner") }
                )

                // Order matters: loading is checked first so the no-plan hint is never shown while
                // the note is still being read, and the form appears only when loading is finished
                // and a plan exists.
                when {
                    s.loading -> Loading()
                    !s.hasPlan -> EmptyParse(s.noteTitle)
                    else -> PlanSetupContent(
                        setupState = setupState,
                        liquid = liquid,
                        haptics = haptics,
                        vm = vm,
                        context = context,
                        notificationPermission = notifLauncher,
                        showDigestTimeState = showDigestTimeState,
                        onGrant = {
                            permLauncher.launch(
                                arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
                            )
                        },
                        onPickCalendar = vm::setCalendar,
                        onTestReminder = { vm.testReminder(); if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS) },
                        onRegenerate = vm::regenerate,
                        onSyncPlanner = vm::syncPlanner,
                        onSync = vm::publish,
                        onOpenPlanner = onOpenPlanner,
                        onPickDate = { showDate = true },
                        onPickStartTime = { showStartTime = true },
                    )
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold so they overlay the whole screen. A confirmed pick
    // calls the view model setter and then clears the flag, while a dismiss only clears the flag.
    if (showDate) {
        DatePickerSheet(s.startDate, onPick = { vm.setStartDate(it); showDate = false }, onDismiss = { showDate = false })
    }
    // Both times are minutes after midnight. TimeDialog splits them into hour and minute, and on
    // confirm it returns them combined the same way.
    if (showStartTime) TimeDialog("Study time", s.startMinute, onPick = { vm.setStartMinute(it); showStartTime = false }, onDismiss = { showStartTime = false })
    if (showDigestTime) TimeDialog("Digest time", s.digestMinute, onPick = { vm.setDigestMinute(it); showDigestTime = false }, onDismiss = { showDigestTime = false })
}

@Composable
private fun Loading() {
    // Fills the area below the top bar and centres a single status line while the view model reads
    // the note.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("READING NOTE…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun EmptyParse(noteTitle: String) {
    // Shown when the note has no plan. It repeats the note title inside curly quotes and gives a
    // two-month example of the heading-and-bullet layout to write.
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center) {
        Text("No plan found in this note", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            "Write month or week headings in \u201c$noteTitle\u201d, with bullet topics under each:\n\n" +
                "month 1 :\n* mathematics\n* integers\n\nmonth 2 :\n* python\n* oop",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** The screen's bar: [leading] and [trailing] controls around the upper-case [title]. */
@Composable
private fun Topbar(title: String, leading: @Composable () -> Unit, trailing: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        Text(
            title.uppercase(),
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

/** A round glass button holding one symbol; [description] names it for accessibility. */
@Composable
private fun Dot(onClick: () -> Unit, icon: ImageVector, description: String) {
    GlassSurface(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClick), shape = CircleShape) {
        Icon(icon, description, Modifier.align(Alignment.Center).size(20.dp), MaterialTheme.colorScheme.onSurface)
    }
}

/** The symbols of the setup screen's bar. */
private object NnSymbols {
    val ArrowLeft: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Grid: ImageVector get() = Icons.Outlined.GridView
}

// --- small in-file UI pieces ----

@Composable
internal fun Label(text: String) {
    // Every section label is drawn in upper case, whatever case the caller passes.
    Text(text.uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

@Composable
internal fun SettingRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    GlassSurface(Modifier.fillMaxWidth()) {
        // clickable comes before padding in the chain, so the 16 dp padding is part of the touch
        // target and the whole card area responds.
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(14.dp))
            Text(label.uppercase(), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun ToggleRow(
    icon: ImageVector,
    label: String,
    sub: String,
    checked: Boolean,
    onToggle: () -> Unit,
    onClickValue: (() -> Unit)? = null
) {
    GlassSurface(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClickValue != null) Modifier.clickable(onClick = onClickValue) else Modifier)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(label.uppercase(), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The new checked value is ignored and onToggle is called instead. The switch shows
            // only what the caller passes in checked, so the caller must flip its own state.
            Switch(checked = checked, onCheckedChange = { onToggle() })
        }
    }
}

@Composable
internal fun <T> ChipRow(label: String, options: List<T>, selected: T, display: (T) -> String, onSelect: (T) -> Unit) {
    Column {
        Label(label)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is decided by equality with selected. The matching chip is drawn inset
            // with the stronger text colour, and tapping any chip just reports it through
            // onSelect.
            options.forEach { o ->
                GlassSurface(Modifier.clickable { onSelect(o) }, shape = RoundedCornerShape(50), inset = o == selected) {
                    Text(
                        display(o),
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (o == selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

@Composable
internal fun CalendarPicker(s: SetupState, onGrant: () -> Unit, onPick: (Long) -> Unit) {
    GlassSurface(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Label("Google calendar")
            Spacer(Modifier.height(8.dp))
            // An empty calendar list is treated as missing permission. The grant button starts the
            // permission request, and its result callback reloads the calendars, which replaces
            // this text with the list.
            if (s.calendars.isEmpty()) {
                Text(
                    "Calendar access is needed. Events go into your phone’s Google account, which syncs them to the web.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                TextButton(onClick = onGrant) { Text("Grant calendar access") }
            } else {
                s.calendars.forEach { c ->
                    val sel = s.calendarId == c.id
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(c.id) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The selected calendar gets a 10 dp dot in the accent colour. Every other
                        // calendar gets a 6 dp dot in the muted colour.
                        Box(
                            Modifier
                                .size(if (sel) 10.dp else 6.dp)
                                .clip(CircleShape)
                                .background(if (sel) LocalLiquid.current.accent else MaterialTheme.colorScheme.onSurfaceVariant)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(c.displayName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // When the account name is blank, the account type is shown instead,
                            // so the second line is not left empty.
                            Text(c.accountName.ifBlank { c.accountType }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PrimaryAction(text: String, enabled: Boolean, onClick: () -> Unit) {
    val liquid = LocalLiquid.current
    // The same interaction source is given to clickable and to GlassButton, so the button can
    // react to presses. Passing indication null turns off the default ripple.
    val src = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    GlassButton(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick),
        enabled = enabled, interactionSource = src
    ) {
        // Disabled buttons use the muted text colour instead of onAccent, and clickable is
        // disabled as well, so taps are ignored.
        Text(text, Modifier.align(Alignment.Center).padding(vertical = 18.dp), color = if (enabled) liquid.onAccent else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerSheet(initial: LocalDate, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The material date picker works in UTC epoch milliseconds, so the epoch day is multiplied by
    // 86,400,000. For example, day 1 becomes 86,400,000. On confirm the millis are divided back
    // into a day. If nothing is selected, OK acts like Cancel.
    val state = androidx.compose.material3.rememberDatePickerState(initialSelectedDateMillis = initial.toEpochDay() * 86_400_000L)
    androidx.compose.material3.DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val ms = state.selectedDateMillis
                if (ms != null) onPick(LocalDate.ofEpochDay(ms / 86_400_000L)) else onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    ) { androidx.compose.material3.DatePicker(state) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(title: String, initialMinute: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // The stored minute count is split into a starting hour and minute, for example 570 gives 9
    // and 30. is24Hour false shows a 12-hour clock, but state.hour still holds 0 to 23, so
    // confirming gives hour times 60 plus minute back.
    val state = androidx.compose.material3.rememberTimePickerState(initialHour = initialMinute / 60, initialMinute = initialMinute % 60, is24Hour = false)
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(state.hour * 60 + state.minute) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title.uppercase(), style = MaterialTheme.typography.labelLarge) },
        text = { androidx.compose.material3.TimePicker(state) }
    )
}

/**
 * Turns minutes after midnight into 12-hour text. For example, 0 gives 12:00 AM, 750 gives 12:30
 * PM and 810 gives 1:30 PM. Hour 12 keeps 12 and is marked PM, and minutes are zero-padded to two
 * digits.
 */
internal fun minuteLabel(m: Int): String {
    val h = m / 60
    val min = m % 60
    val ampm = if (h < 12) "AM" else "PM"
    val h12 = if (h == 0) 12 else if (h > 12) h - 12 else h
    return "%d:%02d %s".format(h12, min, ampm)
}

/**
 * Checked in order: a negative value reads Off, 0 reads On time, and values under 60 show whole
 * minutes. Values under 1440 show whole hours, rounded down, so 90 reads "1 hr". Any value of 1440
 * or more reads "1 day", so 2880 also reads "1 day".
 */
internal fun reminderLabel(min: Int): String {
    if (min < 0) return "Off"
    if (min == 0) return "On time"
    if (min < 60) return "$min min"
    if (min < 1440) return "${min / 60} hr"
    return "1 day"
}
