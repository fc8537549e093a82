/*
 * Runs the note editor: a rich-text editor with an optional drawing layer over it, an AI wheel and
 * tools sheet, and sheets for links, reminders, places, sub-lists, tags, dates and revision cards.
 * Note data comes from the view model's state flow. Once that flow reports loaded, effects copy
 * its HTML and strokes into local editor and drawing state, and snapshot flows watch edits to
 * record undo history, pass content back and trigger auto-save. Gestures, toolbar buttons and
 * wheel items mostly set state flags, and the overlays and effects further down react to those
 * flags. AI runs share aiBusy, aiWorking and runningLabel, which drive the status line, the screen
 * pulse, keep-screen-on and the glyph.
 */
package com.ixranex.nothingnotes.ui.editor

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import com.mohamedrejeb.richeditor.ui.material3.RichTextEditor
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.ai.AiTiming
import com.ixranex.nothingnotes.ai.AiWork
import com.ixranex.nothingnotes.ai.AiWorkService
import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.ai.NoteQuestions
import com.ixranex.nothingnotes.ai.SmartAction
import com.ixranex.nothingnotes.ai.SmartText
import com.ixranex.nothingnotes.ai.TextTools
import com.ixranex.nothingnotes.data.Gesture
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.ui.components.FolderPickerDialog
import com.ixranex.nothingnotes.ui.components.LocalScreenRipple
import com.ixranex.nothingnotes.ui.components.PlacePicker
import com.ixranex.nothingnotes.ui.components.PrimaryAction
import com.ixranex.nothingnotes.ui.components.WhenPicker
import com.ixranex.nothingnotes.ui.components.ripple
import com.ixranex.nothingnotes.util.Checklist
import com.ixranex.nothingnotes.util.DateFinder
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool
import com.ixranex.nothingnotes.util.Glyph
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.MotionShortcuts
import com.ixranex.nothingnotes.util.NoteReminders
import com.ixranex.nothingnotes.util.decodeDrawing
import com.ixranex.nothingnotes.util.drawingPalette
import com.ixranex.nothingnotes.util.encodeDrawing
import com.ixranex.nothingnotes.util.htmlToPlain
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextRange
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.mohamedrejeb.richeditor.model.RichTextState
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import com.ixranex.nothingnotes.util.parallax
import java.util.Locale

/**
 * noteId picks the note to load and goes to vm.load together with initialFolderId. onBack is
 * handed to vm.save and vm.delete. onMakePlan receives the current note id, and onOpenLinkedNote
 * receives ids from the linked-note row.
 */
@Composable
fun EditorScreen(
    noteId: Long,
    initialFolderId: Long?,
    onBack: () -> Unit,
    onMakePlan: (Long) -> Unit = {},
    onOpenLinkedNote: (Long) -> Unit = {},
    vm: EditorViewModel = viewModel()
) {
    // Every screen decision reads this snapshot of the view model state, so any change there
    // recomposes the whole editor.
    val uiState = vm.state.collectAsState()
    val state by uiState
    // Blocks writing strokes back until they have been decoded for the current note, so the empty
    // starting list never reaches vm.onDrawingData.
    var drawingHydrated by remember { mutableStateOf(false) }
    val showAiToolsState = remember { mutableStateOf(false) }
    var showAiTools by showAiToolsState
    val showWheelState = remember { mutableStateOf(false) }
    var showWheel by showWheelState
    val linkPickerState = remember { mutableStateOf(false) }
    var linkPicker by linkPickerState
    // Where the editor sits on screen and how big it is, for centring ripples.
    var editorOrigin by remember { mutableStateOf(Offset.Zero) }
    var editorSize by remember { mutableStateOf(IntSize.Zero) }
    val editorHaptics = LocalHapticBus.current
    // These two are requests, not results. Setting either one to non-null brings the AI block
    // below into composition, and its effects run the action and then reset the field to null.
    val pendingWheelActionState = remember { mutableStateOf<SmartAction?>(null) }
    var pendingWheelAction by pendingWheelActionState
    val wheelBasicState = remember { mutableStateOf<AiAction?>(null) }
    var wheelBasic by wheelBasicState
    val showReminderPickerState = remember { mutableStateOf(false) }
    var showReminderPicker by showReminderPickerState
    val showPlacePickerState = remember { mutableStateOf(false) }
    var showPlacePicker by showPlacePickerState
    val subLists by vm.subLists.collectAsState()
    val openListState = remember { mutableStateOf<SubList?>(null) }
    var openList by openListState
    val allNotesState = vm.allNotes.collectAsState()
    val allNotes by allNotesState
    // Keyed on the note id, so moving to another note brings the orb offer back and drops any undo
    // that is still pending for a moved or put-back sub-list.
    var orbOfferDismissed by remember(state.noteId) { mutableStateOf(false) }
    val undoableState = remember(noteId) { mutableStateOf<UndoableAction?>(null) }
    var undoable by undoableState
    // The place picker opens if either fine or coarse location is granted. If both are denied,
    // nothing opens.
    val locationPermission =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { granted ->
            if (granted.values.any { it }) showPlacePicker = true
        }
    // checklistDecided makes the automatic checklist choice happen once. After that, only the user
    // or a gesture changes checklistMode.
    val checklistModeState = remember { mutableStateOf(false) }
    var checklistMode by checklistModeState
    var checklistDecided by remember { mutableStateOf(false) }
    // Holds the status text shown under the editor. Error messages are stored here too, and any
    // non-null value also starts the screen pulse and the glyph.
    val aiBusyState = remember { mutableStateOf<String?>(null) }
    var aiBusy by aiBusyState
    // A staged AI or text-tool result that waits for the user to keep it or retry it.
    val pendingState = remember { mutableStateOf<PendingResult?>(null) }
    var pending by pendingState
    // An action to run again. Setting it triggers the retry effect in the AI block.
    var retry by remember { mutableStateOf<SmartAction?>(null) }
    // True for the whole time a model or text-tool run is in progress. It drives keep-screen-on,
    // the seconds counter, and keeps the AI block composed.
    var aiWorking by remember { mutableStateOf(false) }
    val modelPhase by LocalLlm.phase.collectAsState()
    var aiElapsed by remember { mutableStateOf<Int?>(null) }
    var aiEstimate by remember { mutableStateOf<Int?>(null) }

    val view = LocalView.current
    // Reruns on every change, so the screen stays on exactly while aiWorking is true.
    LaunchedEffect(aiWorking) { view.keepScreenOn = aiWorking }
    // Counts the seconds a model run has taken, cleared when it stops.
    LaunchedEffect(aiWorking) {
        if (!aiWorking) {
            aiElapsed = null
            aiEstimate = null
            return@LaunchedEffect
        }
        // The loop never ends by itself. It stops when aiWorking changes, because that cancels
        // this effect. After three ticks aiElapsed reads 3.
        var seconds = 0
        while (true) {
            aiElapsed = seconds
            delay(1000L)
            seconds++
        }
    }

    // Ask and instruct sheet state. askProgress is the pair that NoteQuestions.askNote reports while
    // it streams a partial answer.
    val askOpenState = remember { mutableStateOf(false) }
    var askOpen by askOpenState
    val askQuestionState = remember { mutableStateOf("") }
    var askQuestion by askQuestionState
    val instructOpenState = remember { mutableStateOf(false) }
    var instructOpen by instructOpenState
    var instructText by remember { mutableStateOf("") }
    val askAnswerState = remember { mutableStateOf<String?>(null) }
    var askAnswer by askAnswerState
    val askBusyState = remember { mutableStateOf(false) }
    var askBusy by askBusyState
    val askPartialState = remember { mutableStateOf(false) }
    var askPartial by askPartialState
    val askProgressState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var askProgress by askProgressState
    // A before and after text pair shown by RevealOverlay until that overlay calls onDone.
    val revealState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var reveal by revealState
    val tagPicksState = remember { mutableStateOf<List<String>?>(null) }
    var tagPicks by tagPicksState
    val datePicksState = remember { mutableStateOf<List<DateFinder.Found>?>(null) }
    var datePicks by datePicksState
    val cardsState = remember { mutableStateOf<List<NoteQuestions.Card>?>(null) }
    var cards by cardsState
    val screenRipple = LocalScreenRipple.current
    val rippleScope = rememberCoroutineScope()

    // Ripples out from each touch point (or the editor's centre) before opening the link picker.
    val openLinkPicker: (List<Offset>) -> Unit = { points ->
        editorHaptics.medium()
        val host = screenRipple
        if (host != null) {
            // Gestures that supply no touch points get one ripple from the editor's middle. For
            // example, a 1080 by 1800 px editor gives (540, 900), and editorOrigin then shifts
            // that point into root coordinates.
            val where = points.ifEmpty {
                listOf(Offset(editorSize.width / 2f, editorSize.height / 2f))
            }
            where.forEachIndexed { index, at ->
                rippleScope.launch { host.ripple(rippleScope, editorOrigin + at, index) }
            }
        }
        linkPicker = true
    }

    val density = LocalDensity.current
    val screen = LocalConfiguration.current
    // The screen pulses from its centre while the AI is busy.
    LaunchedEffect(aiBusy) {
        // Without a ripple host in the composition, busy state shows no pulse at all.
        val host = screenRipple ?: return@LaunchedEffect
        if (aiBusy == null) {
            host.stopPulse()
        } else {
            // The centre comes from the configuration's dp size converted to pixels. For example,
            // 400 by 800 dp at density 2.5 gives (500, 1000).
            val centre = with(density) {
                Offset(screen.screenWidthDp.dp.toPx() / 2f, screen.screenHeightDp.dp.toPx() / 2f)
            }
            host.startPulse(rippleScope, centre)
        }
    }

    // The toggle, tool and colour survive activity recreation. Strokes use plain remember and are
    // rebuilt from the note's drawing data when it loads.
    var drawingEnabled by rememberSaveable { mutableStateOf(false) }
    var drawingTool by rememberSaveable { mutableStateOf(DrawingTool.HIGHLIGHTER) }
    // The colour starts at the first palette entry.
    var drawingColour by rememberSaveable { mutableIntStateOf(drawingPalette.first()) }
    var pickingColour by remember { mutableStateOf(false) }
    val strokesState = remember { mutableStateOf<List<DrawingStroke>>(emptyList()) }
    var strokes by strokesState

    // Clearing the hydrated flag before loading stops strokes from the previous note being written
    // into the new one while it loads.
    LaunchedEffect(noteId) {
        drawingHydrated = false
        drawingEnabled = false
        vm.load(noteId, initialFolderId)
    }

    // These are saveable, so an open dialog, menu or mode stays as it was across recreation.
    val showDeleteDialogState = rememberSaveable { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    val showFolderDialogState = rememberSaveable { mutableStateOf(false) }
    var showFolderDialog by showFolderDialogState
    val menuExpandedState = rememberSaveable { mutableStateOf(false) }
    val focusModeState = rememberSaveable { mutableStateOf(false) }
    var focusMode by focusModeState
    val typewriterModeState = rememberSaveable { mutableStateOf(false) }
    var typewriterMode by typewriterModeState
    // Each opened note gets a fresh history, kept when a new note is given its id. applyingHistory
    // marks writes that come from undo rather than from typing.
    val history = remember(noteId) { UndoHistory() }
    val applyingHistoryState = remember(noteId) { mutableStateOf(false) }

    val context = LocalContext.current
    // Restore this note's saved undo timeline.
    LaunchedEffect(state.noteId) {
        // A null result means nothing was saved for this note, and the new empty history stays.
        UndoStore.load(context, state.noteId)?.let { (undo, redo) -> history.restore(undo, redo) }
    }
    // Saves when the note id changes or the screen leaves composition. The lambda keeps the id and
    // history from the composition that created it, so the old note's timeline goes under the old
    // id.
    DisposableEffect(state.noteId) {
        val id = state.noteId
        UndoSaveOnDispose(history, context, id) { uiState.value.content }
    }
    // Starts warming the model once, each time the screen enters composition.
    LaunchedEffect(Unit) { LocalLlm.warmUp(context, rippleScope) }
    // The glyph follows aiBusy: it shows thinking for any status or error text and stops when the
    // text clears.
    LaunchedEffect(aiBusy) {
        if (aiBusy != null) Glyph.startThinking(context) else Glyph.stop(context)
    }
    // The label of the run in progress, and the job Cancel stops. They live here, not in the AI
    // block below, so a run outlives the block leaving composition.
    val runningLabelState = remember { mutableStateOf<String?>(null) }
    var runningLabel by runningLabelState
    val smartJobState = remember { mutableStateOf<Job?>(null) }
    var smartJob by smartJobState
    // A message with no run behind it ("No dates found…", an error) clears after a few seconds.
    LaunchedEffect(aiBusy, aiWorking, runningLabel) {
        if (aiBusy != null && !aiWorking && runningLabel == null) {
            delay(4000L)
            aiBusy = null
        }
    }

    val richState = rememberRichTextState()
    val settings = remember { (context.applicationContext as NotesApp).settings }
    // Maps each gesture to the action configured in settings. Until a setting arrives, the
    // gesture's default is used. Gesture.entries has a fixed order, so these collectAsState calls
    // happen in the same order on every recomposition.
    val gestureActions = Gesture.entries.associateWith { gesture ->
        settings.gestureAction(gesture).collectAsState(gesture.default).value
    }

    // Runs one gesture action (every GestureAction) through onGestureAction. Toolbar buttons call
    // it directly; gestures go through runGesture below.
    val runAction: (GestureAction, List<Offset>) -> Unit = { action, points ->
        onGestureAction(
            action, openLinkPicker, history, richState, editorHaptics, vm, context, applyingHistoryState,
            showAiToolsState, showWheelState, wheelBasicState, pendingWheelActionState, checklistModeState,
            focusModeState, typewriterModeState, showReminderPickerState, uiState, points
        )
    }
    // Dispatches a gesture to the action chosen for it in settings, or to its default.
    val runGesture: (Gesture, List<Offset>) -> Unit = { gesture, points ->
        runAction(gestureActions[gesture] ?: gesture.default, points)
    }

    // Shake and back-tap work only outside focus mode. They pass no touch points, so any ripple
    // they start uses the editor centre.
    MotionShortcuts(
        !focusMode,
        { runGesture(Gesture.SHAKE, emptyList()) },
        { runGesture(Gesture.BACK_TAP, emptyList()) }
    )

    // Opens a document picker. The text read from the chosen image is staged as pending at the
    // caret (readTextFromPhoto). A failure message is shown through aiBusy, which also starts the
    // pulse.
    val textFromPhoto =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri: Uri? -> onPhotoPicked(rippleScope, context, aiBusyState, richState, pendingState, uri) }

    val imagePicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                // Takes a persistable read grant so the image URI written into the note can still
                // be read after the app restarts; a provider that grants none still inserts.
                runCatching {
                    context.contentResolver
                        .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Appends the image as its own paragraph at the end of the note, with a fixed 260
                // by 180 size, and then passes the new HTML on.
                val imageHtml =
                    "<p><img src=\"$uri\" width=\"260\" height=\"180\" alt=\"Note image\" /></p>"
                richState.setHtml(richState.toHtml() + imageHtml)
                vm.onContent(richState.toHtml())
            }
        }

    LaunchedEffect(state.loaded, noteId) {
        // Not keyed on content, so later changes to state.content never overwrite the editor. Only
        // loading, or a note switch, copies the HTML in; a new note given its id on first save
        // keeps its caret and recent typing.
        if (state.loaded) richState.setHtml(state.content)
    }
    // A note that is a single checklist opens in checklist mode; decided once per screen.
    LaunchedEffect(state.loaded, state.noteId, state.content) {
        // Blank content defers the decision, so a note that starts empty decides when content
        // first arrives. For example, one item block with boxes turns checklist mode on, while two
        // blocks, or no boxes, turn it off.
        if (state.loaded && !checklistDecided && state.content.isNotBlank()) {
            checklistMode = Checklist.hasBoxes(state.content) &&
                Checklist.itemBlocks(state.content).size == 1
            checklistDecided = true
        }
    }

    LaunchedEffect(state.loaded, noteId) {
        if (state.loaded) {
            // Strokes are decoded before the flag is raised, so the write-back effect first sees
            // the loaded strokes, not the empty list.
            strokes = decodeDrawing(state.drawingData)
            drawingHydrated = true
        }
    }
    // Strokes are written back only once they have been loaded for this note.
    LaunchedEffect(strokes, drawingHydrated) {
        // Each change re-encodes the whole stroke list.
        if (drawingHydrated) vm.onDrawingData(encodeDrawing(strokes))
    }

    // Seeding lastHtml with the loaded HTML keeps the initial load out of the undo history. Each
    // later change is passed on and grouped into undo steps by handleContentChange, unless it is
    // history being applied.
    LaunchedEffect(richState, state.loaded, noteId) {
        if (!state.loaded) return@LaunchedEffect
        val lastHtml = Ref.ObjectRef<String>().apply { element = richState.toHtml() }
        // The HTML is built from spans the editor changes in place, so the annotated text is read
        // too: it is the state every change of text or style replaces.
        snapshotFlow { richState.annotatedString.let { richState.toHtml() } }
            .collectLatest { html -> handleContentChange(html, vm, lastHtml, history, uiState, applyingHistoryState) }
    }

    // Bundles the saved fields so that a change to any of them emits. snapshotFlow emits the
    // current bundle first, so vm.autoSave also runs once right after loading.
    LaunchedEffect(state.loaded) {
        if (!state.loaded) return@LaunchedEffect
        snapshotFlow {
            AutoSaveDraft(
                state.noteId,
                state.title,
                state.content,
                state.drawingData,
                state.folderId,
                state.pinned,
                state.tags
            )
        }.collectLatest { vm.autoSave() }
    }

    // Smart typing compares the previous text with the new text and the selection. When
    // smartReplacement offers a replacement, handleTextChange writes it into the editor.
    LaunchedEffect(richState, state.loaded, noteId) {
        if (!state.loaded) return@LaunchedEffect
        val previousText = Ref.ObjectRef<String>().apply { element = richState.annotatedString.text }
        val applyingSmartReplacement = Ref.BooleanRef()
        snapshotFlow { richState.annotatedString.text to richState.selection }
            .collectLatest { handleTextChange(it, applyingSmartReplacement, previousText, richState) }
    }

    // Passes the editor's HTML and the encoded strokes directly, instead of waiting for the
    // watchers, and then calls vm.save with onBack.
    val saveAndBack: () -> Unit = { onSaveNote(vm, richState, onBack, strokesState) }
    // System back saves too; in focus mode it first brings the top bar back.
    BackHandler { if (focusMode) focusMode = false else saveAndBack() }

    // This is null when no folder matches folderId.
    val currentFolder = state.folders.firstOrNull { it.id == state.folderId }
    // Blur the note behind any open overlay.
    val overlayOpen = showWheel || openList != null || showReminderPicker ||
        showPlacePicker || showDeleteDialog || showFolderDialog
    // Blurs the note to 18 dp over 220 ms while an overlay is open, and back to 0 when it closes.
    val backdrop = animateDpAsState(
        if (overlayOpen) 18.dp else 0.dp,
        tween(220),
        label = "backdrop"
    )

    Scaffold(
        modifier = Modifier.blur(getBackdrop(backdrop).dp),
        containerColor = Color.Transparent,
        contentWindowInsets = WindowInsets.systemBars
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Focus mode hides the whole top bar, including the title, menu and back action.
            if (!focusMode) {
                EditorTopBar(
                    state = uiState,
                    onTitle = vm::onTitle,
                    folder = currentFolder,
                    onBack = saveAndBack,
                    onFolder = { showFolderDialog = true },
                    onPin = { runAction(GestureAction.PIN, emptyList()) },
                    history = history,
                    onUndo = { runAction(GestureAction.UNDO, emptyList()) },
                    onRedo = { runAction(GestureAction.REDO, emptyList()) },
                    focusMode = focusModeState,
                    typewriterMode = typewriterModeState,
                    menuExpanded = menuExpandedState
                ) {
                    EditorMenuItems(
                        menuExpandedState, uiState, vm, context, richState, locationPermission,
                        openLinkPicker, onMakePlan, showFolderDialogState, showDeleteDialogState,
                        showReminderPickerState, showPlacePickerState, showAiToolsState
                    )
                    DropdownMenuItem(
                        text = { Text("Insert image") },
                        onClick = {
                            menuExpandedState.value = false
                            imagePicker.launch(arrayOf("image/*"))
                        },
                        leadingIcon = { Icon(Icons.Outlined.Image, null) }
                    )
                }
            }
            // Linked notes are read from the view model's content, not straight from the editor.
            LinkedNotes(state = uiState, allNotes = allNotesState, onOpen = onOpenLinkedNote)
            ListOrbs(
                lists = subLists,
                onOpen = { openList = it },
                offerDismissed = orbOfferDismissed,
                onDismissOffer = { orbOfferDismissed = true },
                state = uiState,
                richState = richState,
                vm = vm,
                undoable = undoableState
            )
            // The editor takes the remaining height. Its root position and size feed the ripple
            // centring in openLinkPicker.
            Box(
                Modifier
                    .weight(1f)
                    .onGloballyPositioned {
                        editorOrigin = it.positionInRoot()
                        editorSize = it.size
                    }
                    .onFingerTap(2) { runGesture(Gesture.TWO_FINGER_TAP, it) }
                    .onFingerTap(3) { runGesture(Gesture.THREE_FINGER_TAP, it) }
            ) {
                // Checklist mode edits the same HTML as rows; otherwise the rich text editor, whose
                // paste drops the copied styling.
                if (checklistMode) {
                    ChecklistPane(html = state.content, onHtmlChange = { html ->
                        richState.setHtml(html)
                        vm.onContent(html)
                    })
                } else {
                    val toolbar = rememberSafePasteToolbar(LocalTextToolbar.current, LocalClipboardManager.current, richState)
                    CompositionLocalProvider(LocalTextToolbar provides toolbar) {
                        // Typewriter mode pads half the editor's height above and below, so the
                        // line being written can sit in the middle.
                        val centre = with(density) { (editorSize.height / 2).toDp() }
                        RichTextEditor(
                            state = richState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = if (typewriterMode) centre else 12.dp)
                        )
                    }
                }
                // Strokes sit over the text only while drawing is on. Turning it off hides them
                // but keeps them.
                if (drawingEnabled) {
                    DrawingLayer(
                        strokes = strokes,
                        onStrokes = { strokes = it },
                        tool = drawingTool,
                        colour = drawingColour
                    )
                }
                reveal?.let { (before, after) ->
                    RevealOverlay(before, after, onDone = { reveal = null })
                }
                // Bold, italic and heading for a selection, floating over the text.
                SelectionBubble(
                    !checklistMode && !richState.selection.collapsed,
                    richState,
                    Modifier.align(Alignment.TopCenter)
                )
                // Toolbar buttons run gesture actions, and the link button passes no points, so
                // its ripple starts at the centre.
                EditorToolbar(
                    state = richState,
                    checklistMode = checklistMode,
                    drawingEnabled = drawingEnabled,
                    onDrawingEnabled = { drawingEnabled = it },
                    drawingTool = drawingTool,
                    onDrawingTool = { drawingTool = it },
                    strokes = strokesState,
                    onPickColour = { pickingColour = true },
                    onAction = { runAction(it, emptyList()) },
                    onLinkNote = { openLinkPicker(emptyList()) },
                    onWheel = { showWheel = true },
                    onAiTools = { showAiTools = true }
                )
            }
            // `[[` completion: the notes whose titles match what is typed after an open `[[`.
            val linkDraft = if (checklistMode) null else
                findLinkDraft(richState.toText(), richState.selection.min, allNotes.filter { it.id != state.noteId })
            LinkSuggestions(linkDraft, { title -> linkDraft?.let { completeLink(richState, it, title) } })
            // Inline previews of the images in the note.
            extractImageUris(state.content).forEach { InlineImagePreview(it) }
            // Shows the status text, the model phase and the elapsed seconds against the estimate.
            AiStatus(
                html = state.content,
                busy = aiBusy,
                working = aiWorking,
                phase = modelPhase,
                elapsed = aiElapsed,
                estimate = aiEstimate
            )
            // Keep commits the staged result with the reveal overlay. Retry clears the pending bar
            // and runs the same action again: its own rerun when it has one, else through retry
            // and the AI block.
            pending?.let { result ->
                PendingBar(
                    result = result,
                    onKeep = {
                        pending = null
                        commitResult(richState, result, vm::onContent) { before, after -> reveal = before to after }
                    },
                    onRetry = {
                        pending = null
                        val again = result.again
                        if (again != null) rippleScope.launch { again() } else retry = result.action
                    }
                )
            }
            // The undo bar runs the held action's undo in a coroutine and hides itself first.
            UndoBar(
                action = undoable,
                onExpire = { undoable = null },
                onUndo = { action ->
                    undoable = null
                    rippleScope.launch { action.undo() }
                }
            )
        }
    }

    // The sheet's second callback saves the list's items. The third one puts the list back into
    // the note (dissolveListIntoNote), with an undo that recreates it.
    openList?.let { list ->
        SubListSheet(
            list,
            { items -> onSubListItemsChanged(vm, list, openListState, items) },
            { onSubListClosed(list, rippleScope, openListState, richState, vm, undoableState) },
            { openList = null }
        )
    }

    // The current note is left out of the choices. A link is written as `[[title]]` text, as
    // NoteLinks reads it.
    if (linkPicker) {
        LinkNoteSheet(
            allNotes.filter { it.id != state.noteId },
            { title -> onLinkNotePicked(richState, vm, linkPickerState, title) },
            { linkPicker = false }
        )
    }

    // Model-backed items appear only when the model state is Ready. The other items fall back to
    // text tools or open the AI tools sheet.
    if (showWheel) {
        val modelState by LocalLlm.state.collectAsState()
        LaunchedEffect(Unit) { LocalLlm.refreshState(context) }
        val ready = modelState is LocalLlm.State.Ready
        val wheelItems = buildList {
            if (ready) {
                // These four actions are reached through the basic items or the Prompt item
                // instead, so the generic loop leaves them out.
                SmartAction.entries
                    .filter {
                        it != SmartAction.TIDY && it != SmartAction.CHECKLIST &&
                            it != SmartAction.TITLE && it != SmartAction.INSTRUCT
                    }
                    .forEach { action ->
                        add(
                            WheelItem(Icons.Outlined.AutoAwesome, action.label, action.sub) {
                                onSmartActionPicked(action, pendingWheelActionState)
                            }
                        )
                    }
                add(
                    WheelItem(
                        Icons.Outlined.QuestionAnswer,
                        "Ask this note",
                        "Answers from what the note says"
                    ) {
                        // The previous answer is cleared so the ask sheet opens empty.
                        askAnswer = null
                        askOpen = true
                    }
                )
            }
            add(WheelItem(Icons.Outlined.EditNote, "Prompt", "Tell it what to do") { instructOpen = true })
            add(WheelItem(Icons.Outlined.AutoFixHigh, "Tidy up", "Fixes the shape of it") {
                wheelBasic = AiAction.Tidy
            })
            add(WheelItem(Icons.Outlined.CheckBox, "Make a list", "Items you can tick") {
                wheelBasic = AiAction.Checklist
            })
            add(WheelItem(Icons.Outlined.Title, "Suggest a title", "Names the note") {
                wheelBasic = AiAction.SuggestTitle
            })
            add(WheelItem(Icons.Outlined.Alarm, "Find dates", "Turns them into reminders") {
                wheelBasic = AiAction.FindDates
            })
            if (ready) {
                add(WheelItem(Icons.Outlined.Sell, "Suggest tags", "For finding this again") {
                    wheelBasic = AiAction.SuggestTags
                })
                add(WheelItem(Icons.Outlined.School, "Revision cards", "Questions from the note") {
                    wheelBasic = AiAction.MakeCards
                })
            }
            add(
                WheelItem(
                    Icons.Outlined.PhotoCamera,
                    "Text from a photo",
                    "Reads the writing in a picture"
                ) { wheelBasic = AiAction.TextFromPhoto }
            )
            add(
                WheelItem(
                    Icons.Outlined.Language,
                    "Translate",
                    "Offline, once the language is downloaded"
                ) { showAiTools = true }
            )
            // Both final items open the AI tools sheet. Only the label changes with readiness.
            if (!ready) {
                add(
                    WheelItem(
                        Icons.Outlined.Download,
                        "Set up AI",
                        "One download, then everything runs on this phone"
                    ) { showAiTools = true }
                )
            } else {
                add(
                    WheelItem(
                        Icons.Outlined.Delete,
                        "Remove model",
                        "Frees the space · the rest keeps working"
                    ) { showAiTools = true }
                )
            }
        }
        // Dismissing the wheel only closes it. Any picked action was already stored in a request
        // field.
        AiWheel(wheelItems, PrimaryAction.centreInset, { showWheel = false })
    }

    // Each reminder change returns the lists from before and after it. Scheduling runs only when
    // the note has a non-zero id.
    if (showReminderPicker) {
        WhenPicker(
            existing = state.reminders,
            onPick = { at -> onReminderAdded(vm, context, showReminderPickerState, at) },
            onRemove = { at ->
                val id = vm.state.value.noteId
                val (before, after) = vm.removeReminder(at)
                if (id != 0L) NoteReminders.scheduleAll(context, id, after, before)
            },
            onClearAll = if (state.reminders.isNotEmpty()) {
                // Offered only while reminders exist. Otherwise a null callback is passed.
                { onRemindersCleared(vm, context, showReminderPickerState) }
            } else {
                null
            },
            onDismiss = { showReminderPicker = false }
        )
    }

    // Picking a place stores the coordinates and label, watches the place and then closes the
    // picker; clearing stops watching it.
    if (showPlacePicker) {
        PlacePicker(
            state.placeLabel,
            { lat, lng, label -> onPlaceSet(vm, context, showPlacePickerState, lat, lng, label.orEmpty()) },
            if (state.placeLat == 0.0 && state.placeLng == 0.0) {
                null
            } else {
                { onPlaceCleared(vm, context, showPlacePickerState) }
            },
            { showPlacePicker = false }
        )
    }

    // The block stays composed while any AI request or run is active. Its coroutine scope and
    // effects end when it leaves composition.
    if (showAiTools || aiWorking || retry != null || pendingWheelAction != null || wheelBasic != null) {
        val llmState = LocalLlm.state.collectAsState()
        val modelState by llmState
        val modelPhase by LocalLlm.phase.collectAsState()
        LaunchedEffect(Unit) { LocalLlm.refreshState(context) }
        // While a run is going, say so when the model itself is still loading.
        LaunchedEffect(modelPhase, runningLabel) {
            val label = runningLabel ?: return@LaunchedEffect
            aiBusy = when (modelPhase) {
                LocalLlm.Phase.LOADING -> "Loading the model — first run takes a moment…"
                else -> label
            }
        }

        // Runs one smart action from start to finish. It works out the text range to replace,
        // sends the input, shows progress, stages the result as pending or sets the title, and
        // clears the busy state at the end.
        val runSmart: suspend (SmartAction) -> Unit = remember(richState, context, vm) {
            { smart ->
                val plainNow = richState.toText()
                // CONTINUE targets an empty range at the end of the text, so its output is
                // inserted there. For example, a note 120 long gives the range 120 until 120.
                var fullRange = if (smart == SmartAction.CONTINUE) {
                    plainNow.length until plainNow.length
                } else {
                    targetRange(richState)
                }
                val source = targetText(richState)
                val sent = SmartText.inputFor(source)
                // The input counts as truncated when what is sent is shorter than the trimmed
                // source.
                val truncated = sent.length < source.trim().length
                // Only the part actually sent to the model gets replaced.
                if (truncated) {
                    // The range is cut to the length sent, without passing the old end. For
                    // example, 0 until 5000 with 1800 sent becomes 0 until 1800. An empty CONTINUE
                    // range stays empty.
                    fullRange = fullRange.first until
                        (fullRange.first + sent.length).coerceAtMost(fullRange.last + 1)
                }
                val range = fullRange
                runningLabel = if (truncated) {
                    "${smart.label} — long note, using the first part…"
                } else {
                    "${smart.label}…"
                }
                aiBusy = runningLabel
                // The estimate is looked up by action name and the length sent.
                aiEstimate = AiTiming.estimateSeconds(smart.name, sent.length)
                aiWorking = true
                AiWork.estimate = aiEstimate
                // A foreground work service runs for the length of the model call.
                AiWorkService.start(context, smart.label)
                val startedAt = System.currentTimeMillis()
                val result = SmartText.run(context, smart, source, instructText)
                AiWorkService.stop(context)
                if (result.isSuccess) {
                    // Only successful runs feed timings into later estimates.
                    AiTiming.record(smart.name, sent.length, System.currentTimeMillis() - startedAt)
                }
                runningLabel = null
                aiBusy = null
                result.onSuccess { output ->
                    var text = output
                    // A blank output produces a message and no pending result.
                    if (text.isBlank()) {
                        aiBusy = "The model returned nothing"
                    } else if (smart.replacesText) {
                        val label = diagnosticLabel(smart.label, text)
                        // A newline is added before continued text, so it starts on its own line.
                        if (smart == SmartAction.CONTINUE) text = "\n" + text
                        // The result is staged over the target range with a diagnostic label, and
                        // the callback makes it the pending result.
                        stageResult(richState, smart, label, text, range) { pending = it }
                        showAiTools = false
                    } else {
                        // Actions that do not replace text use their output as the note title.
                        vm.onTitle(text)
                        showAiTools = false
                    }
                }
                result.onFailure { e ->
                    aiBusy = e.message ?: "The model could not run — try again"
                }
                // Cleared after both success and failure, which stops the timer and the
                // keep-screen-on.
                aiWorking = false
            }
        }

        // retry is reset only after the run ends, so setting it again later triggers a new run.
        LaunchedEffect(retry) {
            val again = retry ?: return@LaunchedEffect
            runSmart(again)
            retry = null
        }
        // aiWorking is raised at once, so the timer and keep-screen-on start before runSmart sets
        // its label.
        LaunchedEffect(pendingWheelAction) {
            val picked = pendingWheelAction ?: return@LaunchedEffect
            aiWorking = true
            runSmart(picked)
            pendingWheelAction = null
        }
        // Every AiAction: Cancel stops the job held in smartJob and the wheel, gesture, prompt or
        // retry run (clearing their keys cancels the effects above), the progress notification
        // and the status text; the rest go to onAiActionPicked. Runs use the screen's scope, so
        // they outlive this block.
        val pickAi: (AiAction) -> Unit = { action ->
            if (action == AiAction.Cancel) {
                smartJob?.cancel()
                pendingWheelAction = null
                retry = null
                AiWorkService.stop(context)
                runningLabel = null
                aiBusy = null
                aiWorking = false
            } else {
                onAiActionPicked(
                    richState, rippleScope, textFromPhoto, vm, context, llmState, showAiToolsState,
                    askAnswerState, askOpenState, instructOpenState, aiBusyState, datePicksState,
                    runningLabelState, tagPicksState, smartJobState, cardsState, runSmart, revealState,
                    pendingState, uiState, action
                )
            }
        }
        // The basic wheel actions and gestures go through the same dispatch as the tools sheet,
        // which uses the model when it is ready and plain text tools otherwise.
        LaunchedEffect(wheelBasic) {
            val action = wheelBasic ?: return@LaunchedEffect
            pickAi(action)
            // Resetting wheelBasic to null lets the same action trigger this effect again the next
            // time it is picked.
            wheelBasic = null
        }

        // The first argument tells the sheet whether a non-empty selection exists. Closing the
        // sheet is refused while aiBusy holds text.
        if (showAiTools) {
            AiToolsSheet(
                !richState.selection.collapsed,
                aiBusy,
                modelState,
                pickAi,
                { if (aiBusy == null) showAiTools = false }
            )
        }
    }

    // The colour wheel updates drawingColour live and closes through its last callback.
    if (pickingColour) {
        ColourWheel(drawingColour, { drawingColour = it }, { pickingColour = false })
    }

    // The third argument says whether the note is blank. Submitting queues INSTRUCT, and runSmart
    // passes instructText to SmartText.run.
    if (instructOpen) {
        InstructSheet(
            instructText,
            { instructText = it },
            richState.toText().isBlank(),
            {
                instructOpen = false
                pendingWheelAction = SmartAction.INSTRUCT
            },
            { instructOpen = false }
        )
    }

    if (askOpen) {
        // This scope is cancelled when the ask sheet leaves composition, which also ends a
        // question still in progress.
        val askScope = rememberCoroutineScope()
        AskSheet(
            askQuestion,
            { askQuestion = it },
            askAnswer,
            askPartial,
            askProgress,
            askBusy,
            {
                // Progress is shown while the note's passages are read; the answer, or the failure
                // message, then replaces it, marked partial when passages were left out.
                onAskStarted(
                    context, askScope, askBusyState, askAnswerState, richState, askQuestionState,
                    askProgressState, askPartialState
                )
            },
            {
                // Closing ends a question still in progress, and its progress notification.
                if (askBusy) AiWorkService.stop(context)
                askBusy = false
                askOpen = false
                askAnswer = null
            }
        )
    }

    // Picked indices map to tags, which are added to the note's tags unless already there (see
    // tagPicksConfirmed).
    tagPicks?.let { tags ->
        PickSheet(
            "Suggested tags",
            "Tap the ones that would help you find this note",
            tags.map { Suggestion(it) },
            "ADD",
            { picked: List<Int> -> tagPicksConfirmed(vm, uiState, tags, tagPicksState, picked) },
            { tagPicks = null }
        )
    }

    datePicks?.let { found ->
        PickSheet(
            "Dates in this note",
            "Each one becomes a reminder",
            found.map { Suggestion(it.context, describeWhen(it.at)) },
            "REMIND ME",
            // Each picked date becomes a reminder, scheduled straight away once the note has an id.
            { picked: List<Int> -> datePicksConfirmed(vm, context, found, datePicksState, picked) },
            { datePicks = null }
        )
    }

    // Closing the cards sheet clears the list.
    cards?.let { CardsSheet(it, { cards = null }) }

    // Confirming delete closes the dialog and passes onBack to vm.delete.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    vm.delete(onBack)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel") }
            },
            title = { Text("Delete this note?") },
            text = { Text("It will be removed from your notes.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Picking a folder sets it and closes the dialog. The third callback only closes.
    if (showFolderDialog) {
        FolderPickerDialog(
            state.folders,
            state.folderId,
            { showFolderDialog = false },
            { id ->
                vm.setFolder(id)
                showFolderDialog = false
            }
        )
    }
}

/*
 * Helpers for the note editor screen. They merge picked tags into the comma-separated tag string,
 * turn picked dates into reminders, format reminder times, splice `[[title]]` links and AI output
 * into the rich text, and preview inline images. Every text edit follows one path: read plain text
 * from RichTextState, splice it by character offsets, rebuild it through textToHtml and setHtml,
 * then move the caret to a position clamped to the new length. The pick handlers set their picker
 * state back to null once applied. AI output is first held as a PendingResult and only reaches the
 * note in commitResult.
 */
private fun tagPicksConfirmed(
    vm: EditorViewModel,
    state: androidx.compose.runtime.State<EditorUiState>,
    tags: List<String>,
    tagPicks: androidx.compose.runtime.MutableState<List<String>?>,
    picked: List<Int>,
) {
    // Blank entries are dropped, so a tag string of "work, , home" parses to [work, home].
    val existing = state.value.tags.split(",").map { tag -> tag.trim() }.filter { tag -> tag.isNotBlank() }
    // Only picks not already present are appended, so existing "work, home" plus picks home and
    // idea becomes "work, home, idea".
    val added = picked.map { index -> tags[index] }.filter { tag -> tag !in existing }
    vm.onTags((existing + added).joinToString(", "))
    tagPicks.value = null
}

@Suppress("MissingPermission")
private fun datePicksConfirmed(
    vm: EditorViewModel,
    context: android.content.Context,
    found: List<DateFinder.Found>,
    datePicks: androidx.compose.runtime.MutableState<List<DateFinder.Found>?>,
    picked: List<Int>,
) {
    // The id is read before any reminder is added, and a zero id skips scheduling entirely.
    val noteId = vm.state.value.noteId
    var previous = ""
    var times = ""
    picked.forEach { index ->
        val (before, after) = vm.addReminder(found[index].millis)
        // The times before come from the first picked date and the times after from the last, so
        // one scheduleAll call covers the whole batch.
        if (previous.isEmpty()) previous = before
        times = after
    }
    if (noteId != 0L && times.isNotEmpty()) NoteReminders.scheduleAll(context, noteId, times, previous)
    datePicks.value = null
}

private fun describeWhen(at: LocalDateTime): String {
    val today = LocalDate.now()
    // Dates other than today or tomorrow fall back to abbreviated weekday, day and month, while
    // the time always uses a 12-hour clock.
    val day = when (at.toLocalDate()) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> at.format(DateTimeFormatter.ofPattern("EEE d MMM"))
    }
    return "$day, ${at.format(DateTimeFormatter.ofPattern("h:mm a"))}"
}

/** Replace the in-progress `[[query` the caret sits in with the chosen `[[title]]`. */
private fun completeLink(state: com.mohamedrejeb.richeditor.model.RichTextState, draft: LinkDraft, title: String) {
    val text = state.toText()
    // The caret is the end of the typed `[[query`; the token spans from `[[` to there.
    val end = (draft.start + 2 + draft.query.length).coerceAtMost(text.length)
    val inserted = "[[$title]] "
    val newText = text.substring(0, draft.start) + inserted + text.substring(end)
    state.setHtml(textToHtml(newText))
    // Setting the selection can fail after the text is rebuilt, so failures are ignored and the
    // caret stays wherever setHtml put it.
    runCatching {
        state.selection = TextRange((draft.start + inserted.length).coerceIn(0, state.toText().length))
    }
}

/** Insert a `[[title]]` link at the start of the current selection. */
internal fun insertLink(state: com.mohamedrejeb.richeditor.model.RichTextState, title: String) {
    val text = state.toText()
    // Using the selection's lower end inserts the link before any selected text and keeps that
    // text.
    val at = state.selection.min.coerceIn(0, text.length)
    val inserted = "[[${title.trim()}]] "
    state.setHtml(textToHtml(text.substring(0, at) + inserted + text.substring(at)))
    runCatching {
        state.selection = TextRange((at + inserted.length).coerceIn(0, state.toText().length))
    }
}

/**
 * One-line timing and size label, e.g.
 * "Polish note · 2+4s · 1234c".
 */
private fun diagnosticLabel(label: String, output: String): String {
    val loadSeconds = LocalLlm.lastLoadMillis / 1000
    val genSeconds = LocalLlm.lastGenerateMillis / 1000
    // Whole seconds by integer division: a load of 2500 ms and a generation of 4200 ms give
    // "2+4s", while a 800 ms load shows only "4s".
    val timing = if (loadSeconds > 1) "${loadSeconds}+${genSeconds}s" else "${genSeconds}s"
    return "$label · $timing · ${output.length}c"
}

/**
 * Stage an AI result for review: store the plain text at staging time and the output that
 * will replace the range. Nothing touches the note until the result is committed.
 */
internal fun stageResult(
    state: com.mohamedrejeb.richeditor.model.RichTextState,
    action: com.ixranex.nothingnotes.ai.SmartAction,
    label: String,
    output: String,
    range: IntRange,
    onPending: (PendingResult) -> Unit,
) {
    // The text snapshot is taken now, so the staged range refers to the text as it was at staging
    // time.
    onPending(PendingResult(action, label, state.toText(), output = output, range = range))
}

/**
 * Commit an accepted result: splice the new text into the range, pass the new HTML to
 * [onContent], then hand the before and after text to [onReveal].
 */
private fun commitResult(
    state: com.mohamedrejeb.richeditor.model.RichTextState,
    result: PendingResult,
    onContent: (String) -> Unit,
    onReveal: (String, String) -> Unit,
) {
    // A result without output or range commits nothing.
    val output = result.output ?: return
    val range = result.range ?: return
    val text = state.toText()
    val start = range.first.coerceIn(0, text.length)
    // The range is inclusive, so 5..9 replaces the five characters from 5 to 9, and the end is
    // never below start.
    val end = (range.last + 1).coerceIn(start, text.length)
    val newText = text.substring(0, start) + output + text.substring(end)
    state.setHtml(textToHtml(newText))
    // onContent receives the rebuilt HTML, while onReveal receives the plain text before and after
    // the splice.
    onContent(state.toHtml())
    onReveal(text, newText)
}

/** Pull the src of every inline `<img src="...">` tag out of the HTML as a Uri. */
private fun extractImageUris(html: String): List<android.net.Uri> =
    Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        .findAll(html)
        .mapNotNull { runCatching { android.net.Uri.parse(it.groupValues[1]) }.getOrNull() }
        .toList()

/**
 * Renders one inline image attachment, decoded from its content Uri. Anything unreadable
 * renders as nothing instead of crashing the screen.
 */
@Composable
private fun InlineImagePreview(uri: android.net.Uri) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keying on uri resets the bitmap to null when the uri changes, so a stale image is never
    // shown.
    val bitmap = androidx.compose.runtime.remember(uri) {
        androidx.compose.runtime.mutableStateOf<android.graphics.Bitmap?>(null)
    }
    androidx.compose.runtime.LaunchedEffect(uri) {
        bitmap.value = runCatching {
            context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    // Nothing is drawn while decoding is pending, or if the stream is missing or fails to decode.
    val loaded = bitmap.value ?: return
    androidx.compose.foundation.Image(
        bitmap = loaded.asImageBitmap(),
        contentDescription = "Attached image",
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(18.dp)),
    )
}

/*
 * Provides three editor helpers: a stats line showing word count, reading minutes and an optional
 * timer phase; a pure function that turns the character just typed before the cursor into
 * typographic punctuation; and a floating pill of buttons that toggle span styles on a
 * RichTextState. The composables hold no state of their own and are driven by caller parameters,
 * while smartReplacement only reports a range and text that the caller applies.
 */
@Composable
fun EditorStats(
    text: String,
    phase: String,
    elapsed: Int?,
    estimate: Int?,
    modifier: Modifier = Modifier,
) {
    // Keyed on text so the count reruns only when text changes; the isNotBlank filter makes empty
    // text count 0, since splitting an empty string yields one empty element.
    val words = remember(text) {
        text.trim().split(Regex("\\s+")).count { it.isNotBlank() }
    }
    // Integer division floors and is then raised to at least 1, so 500 words gives 2 min and 0
    // words still shows 1 min.
    val readMin = (words / 220).coerceAtLeast(1) // ~220 wpm reading speed
    // With estimate 30 and elapsed 12 this shows "~18s left"; once elapsed reaches the estimate,
    // left is 0 and it falls back to elapsed seconds.
    val time = when {
        elapsed == null -> ""
        estimate == null -> "  •  $phase ${elapsed}s"
        else -> {
            val left = (estimate - elapsed).coerceAtLeast(0)
            if (left > 0) "  •  $phase ~${left}s left" else "  •  $phase ${elapsed}s"
        }
    }
    Text(
        "$words words • $readMin min$time",
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
    )
}

/**
 * Auto-correct smart punctuation as you type: `"` → curly quotes (opening after a
 * space/start, closing otherwise), `'` → curly apostrophes, `--` → em dash, `...` → …
 */
fun smartReplacement(text: String, cursor: Int): SmartReplacement? {
    // Cursor is the index just after the typed character, so 0 or anything past the end gives no
    // replacement.
    if (cursor <= 0 || cursor > text.length) return null
    val last = text[cursor - 1]
    return when (last) {
        '"' -> {
            val prev = text.getOrNull(cursor - 2)
            // An opening quote goes at the start or after whitespace, so `say "` opens and `word"`
            // closes.
            val quote = if (prev == null || prev.isWhitespace()) "“" else "”"
            SmartReplacement(cursor - 1, cursor, quote)
        }
        '\'' -> {
            val prev = text.getOrNull(cursor - 2)
            val apos = if (prev == null || prev.isWhitespace()) "‘" else "’"
            SmartReplacement(cursor - 1, cursor, apos)
        }
        '-' -> if (cursor >= 2 && text.substring(cursor - 2, cursor) == "--")
            SmartReplacement(cursor - 2, cursor, "—") else null
        '.' -> if (cursor >= 3 && text.substring(cursor - 3, cursor) == "...")
            SmartReplacement(cursor - 3, cursor, "…") else null
        else -> null
    }
}

@Composable
private fun SelectionBubble(
    visible: Boolean,
    state: RichTextState,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(tween(120)) + slideInVertically(tween(140)) { -it / 3 },
        exit = fadeOut(tween(90)),
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) }) {
                Text("B", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) }) {
                Text("i", fontStyle = FontStyle.Italic, style = MaterialTheme.typography.titleSmall)
            }
            // The heading toggle applies one combined 22sp bold span.
            IconButton(onClick = { state.toggleSpanStyle(SpanStyle(fontSize = HeadingSize, fontWeight = FontWeight.Bold)) }) {
                Text("H", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Holds two private editor composables: a host that slides the formatting toolbar in and out at
 * the bottom end of an enclosing Box, and a clickable capsule showing a folder name. The host
 * keeps no state of its own and passes every drawing, colour and AI callback unchanged to
 * FormattingToolbar. It must be called inside a BoxScope, because it aligns itself through that
 * scope.
 */
/**
 * The BoxScope receiver is what makes Modifier.align available, so callers must place this
 * directly inside a Box.
 */
@Composable
internal fun BoxScope.EditorToolbarHost(
    visible: Boolean,
    state: RichTextState,
    drawingEnabled: Boolean,
    drawingTool: DrawingTool,
    onDrawingToolChange: (DrawingTool) -> Unit,
    onUndoStroke: () -> Unit,
    onPickColour: () -> Unit,
    hasDrawing: Boolean,
    onToggleDrawing: () -> Unit,
    onClearDrawing: () -> Unit,
    onAiClick: () -> Unit,
) {
    // The fade finishes before the slide in both directions, and exit runs shorter than entry
    // (90/120 ms against 140/180 ms). The lambda `it / 2` starts the slide half the toolbar's own
    // height away: a 56 dp toolbar moves in from 28 dp below.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.BottomEnd),
        enter =
            fadeIn(animationSpec = tween(140)) +
                slideInVertically(animationSpec = tween(180)) { it / 2 },
        exit =
            fadeOut(animationSpec = tween(90)) +
                slideOutVertically(animationSpec = tween(120)) { it / 2 },
    ) {
        // Padding comes after parallax in the chain, so the edge inset is applied inside whatever
        // parallax does.
        FormattingToolbar(
            state = state,
            drawingEnabled = drawingEnabled,
            drawingTool = drawingTool,
            onDrawingToolChange = onDrawingToolChange,
            onUndoStroke = onUndoStroke,
            onPickColour = onPickColour,
            hasDrawing = hasDrawing,
            onToggleDrawing = onToggleDrawing,
            onClearDrawing = onClearDrawing,
            onAiClick = onAiClick,
            modifier = Modifier.parallax(1f).padding(PrimaryAction.edgePadding),
        )
    }
}



/**
 * RoundedCornerShape(50) means 50 percent corners, so both the pill and its dot get fully rounded
 * ends.
 */
@Composable
internal fun FolderPill(
    name: String,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the touch area and the fill cover the whole
    // capsule, padding included. The width is capped at 132 dp.
    Row(
        modifier =
            Modifier
                .widthIn(max = 132.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(50))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A 6 dp square with fully rounded corners draws as a circle.
        Box(
            modifier =
                Modifier
                    .size(6.dp)
                    .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(50)),
        )
        Spacer(modifier = Modifier.size(6.dp))
        // Locale.ROOT keeps uppercasing the same on every device locale. After 24 dp of horizontal
        // padding and a 12 dp dot plus gap, about 96 dp remains for the text before it ellipsizes.
        Text(
            text = name.uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
