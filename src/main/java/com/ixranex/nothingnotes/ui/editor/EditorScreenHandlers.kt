/*
 * Wraps each piece of the editor's Compose state in a one-line function that reads or assigns its
 * value property, so callers can pass the holder objects around rather than touching value
 * themselves. Every getter returns the current snapshot value, and when it is called during
 * composition that read subscribes the caller to later changes. Every setter assigns value, which
 * notifies those readers. Holders typed as read-only State get only a getter, because their value
 * cannot be assigned through that type. None of these functions keeps state of its own; all shared
 * state lives in the holders the caller passes in.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.ixranex.nothingnotes.ai.LocalLlm
import com.ixranex.nothingnotes.ai.NoteQuestions
import com.ixranex.nothingnotes.ai.SmartAction
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.util.DateFinder
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool
import kotlin.Pair
import androidx.compose.ui.unit.Dp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.ixranex.nothingnotes.ai.AiWork
import com.ixranex.nothingnotes.ai.AiWorkService
import com.ixranex.nothingnotes.ai.TextTools
import com.ixranex.nothingnotes.data.GestureAction
import com.ixranex.nothingnotes.util.HapticBus
import com.ixranex.nothingnotes.util.NoteReminders
import com.ixranex.nothingnotes.util.PlaceReminders
import com.ixranex.nothingnotes.util.encodeDrawing
import com.ixranex.nothingnotes.util.shareNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Small getter and setter functions that read and write the editor screen's
// delegated Compose state.

internal fun getState(state: State<EditorUiState>): EditorUiState = state.value

/**
 * Nothing in these functions resets the flag, so it reads true from the moment a caller stores
 * true until some caller stores false.
 */
private fun getDrawingHydrated(drawingHydrated: MutableState<Boolean>): Boolean = drawingHydrated.value

private fun setDrawingHydrated(drawingHydrated: MutableState<Boolean>, arg: Boolean) { drawingHydrated.value = arg }

internal fun getShowAiTools(showAiTools: MutableState<Boolean>): Boolean = showAiTools.value

internal fun setShowAiTools(showAiTools: MutableState<Boolean>, arg: Boolean) { showAiTools.value = arg }

private fun getShowWheel(showWheel: MutableState<Boolean>): Boolean = showWheel.value

internal fun setShowWheel(showWheel: MutableState<Boolean>, arg: Boolean) { showWheel.value = arg }

private fun getLinkPicker(linkPicker: MutableState<Boolean>): Boolean = linkPicker.value

private fun setLinkPicker(linkPicker: MutableState<Boolean>, arg: Boolean) { linkPicker.value = arg }

/**
 * The Offset is read and written whole, so a caller that wants only x or y takes it from the
 * returned value.
 */
internal fun getEditorOrigin(editorOrigin: MutableState<Offset>): Offset = editorOrigin.value

internal fun setEditorOrigin(editorOrigin: MutableState<Offset>, arg: Offset) { editorOrigin.value = arg }

private fun getEditorSize(editorSize: MutableState<IntSize>): IntSize = editorSize.value

/**
 * The width and height arrive together in one IntSize and are stored in a single assignment, so a
 * reader never pairs a width from one measurement with a height from another.
 */
internal fun setEditorSize(editorSize: MutableState<IntSize>, arg: IntSize) { editorSize.value = arg }

private fun getPendingWheelAction(pendingWheelAction: MutableState<SmartAction?>): SmartAction? = pendingWheelAction.value

private fun setPendingWheelAction(pendingWheelAction: MutableState<SmartAction?>, arg: SmartAction?) { pendingWheelAction.value = arg }

private fun getWheelBasic(wheelBasic: MutableState<AiAction?>): AiAction? = wheelBasic.value

private fun setWheelBasic(wheelBasic: MutableState<AiAction?>, arg: AiAction?) { wheelBasic.value = arg }

private fun getShowReminderPicker(showReminderPicker: MutableState<Boolean>): Boolean = showReminderPicker.value

internal fun setShowReminderPicker(showReminderPicker: MutableState<Boolean>, arg: Boolean) { showReminderPicker.value = arg }

private fun getShowPlacePicker(showPlacePicker: MutableState<Boolean>): Boolean = showPlacePicker.value

internal fun setShowPlacePicker(showPlacePicker: MutableState<Boolean>, arg: Boolean) { showPlacePicker.value = arg }

/**
 * The parameter is a read-only State, so no matching setter can exist here and the list can only
 * change through whoever owns the underlying holder.
 */
internal fun getSubLists(subLists: State<List<SubList>>): List<SubList> = subLists.value

private fun getOpenList(openList: MutableState<SubList?>): SubList? = openList.value

/**
 * Passing null clears the slot; any other SubList replaces whatever was stored before.
 */
internal fun setOpenList(openList: MutableState<SubList?>, arg: SubList?) { openList.value = arg }

internal fun getAllNotes(allNotes: State<List<Note>>): List<Note> = allNotes.value

internal fun getOrbOfferDismissed(orbOfferDismissed: MutableState<Boolean>): Boolean = orbOfferDismissed.value

internal fun setOrbOfferDismissed(orbOfferDismissed: MutableState<Boolean>, arg: Boolean) { orbOfferDismissed.value = arg }

/**
 * The holder has a single slot, so storing a new UndoableAction discards the previous one and at
 * most one is held at a time; null means none is held.
 */
internal fun getUndoable(undoable: MutableState<UndoableAction?>): UndoableAction? = undoable.value

internal fun setUndoable(undoable: MutableState<UndoableAction?>, arg: UndoableAction?) { undoable.value = arg }

internal fun getChecklistMode(checklistMode: MutableState<Boolean>): Boolean = checklistMode.value

private fun setChecklistMode(checklistMode: MutableState<Boolean>, arg: Boolean) { checklistMode.value = arg }

private fun getChecklistDecided(checklistDecided: MutableState<Boolean>): Boolean = checklistDecided.value

private fun setChecklistDecided(checklistDecided: MutableState<Boolean>, arg: Boolean) { checklistDecided.value = arg }

/**
 * Returns null when nothing is stored, otherwise exactly the string the last setAiBusy call
 * assigned.
 */
internal fun getAiBusy(aiBusy: MutableState<String?>): String? = aiBusy.value

internal fun setAiBusy(aiBusy: MutableState<String?>, arg: String?) { aiBusy.value = arg }

internal fun getPending(pending: MutableState<PendingResult?>): PendingResult? = pending.value

/**
 * Like undoable, this is a single slot: a second result stored before the first is read replaces
 * it.
 */
internal fun setPending(pending: MutableState<PendingResult?>, arg: PendingResult?) { pending.value = arg }

private fun getRetry(retry: MutableState<SmartAction?>): SmartAction? = retry.value

internal fun setRetry(retry: MutableState<SmartAction?>, arg: SmartAction?) { retry.value = arg }

internal fun getAiWorking(aiWorking: MutableState<Boolean>): Boolean = aiWorking.value

private fun setAiWorking(aiWorking: MutableState<Boolean>, arg: Boolean) { aiWorking.value = arg }

/**
 * The holder is read-only State, so the phase is observed here but never written by these
 * functions.
 */
internal fun getModelPhase(modelPhase: State<LocalLlm.Phase>): LocalLlm.Phase = modelPhase.value

/**
 * A stored null and a stored 0 are different values, so callers must check for null before doing
 * arithmetic with the result.
 */
internal fun getAiElapsed(aiElapsed: MutableState<Int?>): Int? = aiElapsed.value

private fun setAiElapsed(aiElapsed: MutableState<Int?>, arg: Int?) { aiElapsed.value = arg }

internal fun getAiEstimate(aiEstimate: MutableState<Int?>): Int? = aiEstimate.value

private fun setAiEstimate(aiEstimate: MutableState<Int?>, arg: Int?) { aiEstimate.value = arg }

private fun getAskOpen(askOpen: MutableState<Boolean>): Boolean = askOpen.value

private fun setAskOpen(askOpen: MutableState<Boolean>, arg: Boolean) { askOpen.value = arg }

internal fun getAskQuestion(askQuestion: MutableState<String>): String = askQuestion.value

private fun setAskQuestion(askQuestion: MutableState<String>, arg: String) { askQuestion.value = arg }

private fun getInstructOpen(instructOpen: MutableState<Boolean>): Boolean = instructOpen.value

private fun setInstructOpen(instructOpen: MutableState<Boolean>, arg: Boolean) { instructOpen.value = arg }

private fun getInstructText(instructText: MutableState<String>): String = instructText.value

private fun setInstructText(instructText: MutableState<String>, arg: String) { instructText.value = arg }

private fun getAskAnswer(askAnswer: MutableState<String?>): String? = askAnswer.value

internal fun setAskAnswer(askAnswer: MutableState<String?>, arg: String?) { askAnswer.value = arg }

private fun getAskBusy(askBusy: MutableState<Boolean>): Boolean = askBusy.value

internal fun setAskBusy(askBusy: MutableState<Boolean>, arg: Boolean) { askBusy.value = arg }

private fun getAskPartial(askPartial: MutableState<Boolean>): Boolean = askPartial.value

internal fun setAskPartial(askPartial: MutableState<Boolean>, arg: Boolean) { askPartial.value = arg }

/**
 * The Pair is stored and replaced as one object, so changing one side means building a new Pair.
 * For example, setAskProgress(state, Pair(3, 10)) replaces Pair(2, 10) outright.
 */
private fun getAskProgress(askProgress: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = askProgress.value

internal fun setAskProgress(askProgress: MutableState<Pair<Int, Int>?>, arg: Pair<Int, Int>?) { askProgress.value = arg }

internal fun getReveal(reveal: MutableState<Pair<String, String>?>): Pair<String, String>? = reveal.value

/**
 * Null clears both strings at once; a non-null Pair always sets both halves together.
 */
internal fun setReveal(reveal: MutableState<Pair<String, String>?>, arg: Pair<String, String>?) { reveal.value = arg }

private fun getTagPicks(tagPicks: MutableState<List<String>?>): List<String>? = tagPicks.value

/**
 * List is read-only here, so adding a pick means passing a new list such as current + tag.
 * Assigning the new reference is what notifies readers, while changing a list's contents behind
 * the holder's back would not.
 */
internal fun setTagPicks(tagPicks: MutableState<List<String>?>, arg: List<String>?) { tagPicks.value = arg }

private fun getDatePicks(datePicks: MutableState<List<DateFinder.Found>?>): List<DateFinder.Found>? = datePicks.value

private fun setDatePicks(datePicks: MutableState<List<DateFinder.Found>?>, arg: List<DateFinder.Found>?) { datePicks.value = arg }

private fun getCards(cards: MutableState<List<NoteQuestions.Card>?>): List<NoteQuestions.Card>? = cards.value

/**
 * A null list and an empty list are distinct stored values, and readers must handle both.
 */
internal fun setCards(cards: MutableState<List<NoteQuestions.Card>?>, arg: List<NoteQuestions.Card>?) { cards.value = arg }

internal fun getDrawingEnabled(drawingEnabled: MutableState<Boolean>): Boolean = drawingEnabled.value

internal fun setDrawingEnabled(drawingEnabled: MutableState<Boolean>, arg: Boolean) { drawingEnabled.value = arg }

internal fun getDrawingTool(drawingTool: MutableState<DrawingTool>): DrawingTool = drawingTool.value

internal fun setDrawingTool(drawingTool: MutableState<DrawingTool>, arg: DrawingTool) { drawingTool.value = arg }

/**
 * The colour lives in a MutableIntState and is read through intValue, so the Int is kept unboxed
 * rather than wrapped as a MutableState<Int>.
 */
internal fun getDrawingColour(drawingColour: MutableIntState): Int = drawingColour.intValue

private fun setDrawingColour(drawingColour: MutableIntState, arg: Int) { drawingColour.intValue = arg }

private fun getPickingColour(pickingColour: MutableState<Boolean>): Boolean = pickingColour.value

internal fun setPickingColour(pickingColour: MutableState<Boolean>, arg: Boolean) { pickingColour.value = arg }

internal fun getStrokes(strokes: MutableState<List<DrawingStroke>>): List<DrawingStroke> = strokes.value

/**
 * Replaces the entire stroke list in one assignment. To add one stroke, a caller passes the old
 * list plus the new stroke, for example a list of 4 becoming a list of 5.
 */
internal fun setStrokes(strokes: MutableState<List<DrawingStroke>>, arg: List<DrawingStroke>) { strokes.value = arg }

private fun getShowDeleteDialog(showDeleteDialog: MutableState<Boolean>): Boolean = showDeleteDialog.value

/**
 * Setting true does not itself show anything; it only changes the stored flag that readers
 * observe.
 */
internal fun setShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, arg: Boolean) { showDeleteDialog.value = arg }

private fun getShowFolderDialog(showFolderDialog: MutableState<Boolean>): Boolean = showFolderDialog.value

internal fun setShowFolderDialog(showFolderDialog: MutableState<Boolean>, arg: Boolean) { showFolderDialog.value = arg }

internal fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

internal fun setMenuExpanded(menuExpanded: MutableState<Boolean>, arg: Boolean) { menuExpanded.value = arg }

internal fun getFocusMode(focusMode: MutableState<Boolean>): Boolean = focusMode.value

/**
 * Each mode flag is independent, so setting focusMode leaves typewriterMode untouched and both can
 * be true at once.
 */
internal fun setFocusMode(focusMode: MutableState<Boolean>, arg: Boolean) { focusMode.value = arg }

internal fun getTypewriterMode(typewriterMode: MutableState<Boolean>): Boolean = typewriterMode.value

internal fun setTypewriterMode(typewriterMode: MutableState<Boolean>, arg: Boolean) { typewriterMode.value = arg }

internal fun getApplyingHistory(applyingHistory: MutableState<Boolean>): Boolean = applyingHistory.value

/**
 * The flag stays at whatever was last stored, so a caller that sets it true around a history step
 * must store false again itself.
 */
internal fun setApplyingHistory(applyingHistory: MutableState<Boolean>, arg: Boolean) { applyingHistory.value = arg }

/*
 * Routes editor events (gestures, photo picks, saving, sub-list edits, link picks, reminders,
 * places, AI actions and questions) into the EditorViewModel, the RichTextState and the Compose
 * state holders. Each handler gets the exact states it touches as parameters and writes them
 * through small setters. Edits made in the editor are copied to the view model as HTML from
 * richState.toHtml(), so the editor and the view model stay in step. Longer work runs in a
 * coroutine on a scope the caller passes in, and several AI actions keep their Job in smartJob.
 */
/** Run the action chosen for a gesture. */
internal fun onGestureAction(
    action: GestureAction,
    openLinkPicker: (List<Offset>) -> Unit,
    history: UndoHistory,
    richState: RichTextState,
    editorHaptics: HapticBus,
    vm: EditorViewModel,
    context: android.content.Context,
    applyingHistory: MutableState<Boolean>,
    showAiTools: MutableState<Boolean>,
    showWheel: MutableState<Boolean>,
    wheelBasic: MutableState<AiAction?>,
    pendingWheelAction: MutableState<SmartAction?>,
    checklistMode: MutableState<Boolean>,
    focusMode: MutableState<Boolean>,
    typewriterMode: MutableState<Boolean>,
    showReminderPicker: MutableState<Boolean>,
    state: State<EditorUiState>,
    points: List<Offset>,
) {
    // The caller picks the action (a gesture's setting, or a toolbar button); OFF does nothing.
    when (action) {
        GestureAction.OFF -> Unit
        GestureAction.LINK_NOTE -> openLinkPicker(points)
        // history.undo gets the current HTML and returns the HTML to restore, or null. On null
        // there is no haptic and no change.
        GestureAction.UNDO -> history.undo(richState.toHtml())
            ?.let { prev ->
                editorHaptics.medium()
                // The flag is set before setHtml and onContent, so it is already true when the
                // restored HTML arrives.
                setApplyingHistory(applyingHistory, true)
                richState.setHtml(prev)
                // The view model gets the same HTML the editor now shows, so the two stay equal
                // after the undo.
                vm.onContent(prev)
            }
        // Redo works like undo, with the same null check, flag and order of steps.
        GestureAction.REDO -> history.redo(richState.toHtml())
            ?.let { next ->
                editorHaptics.medium()
                setApplyingHistory(applyingHistory, true)
                richState.setHtml(next)
                vm.onContent(next)
            }
        GestureAction.TEXT_TOOLS -> {
            editorHaptics.medium()
            setShowAiTools(showAiTools, true)
        }
        GestureAction.AI_WHEEL -> {
            editorHaptics.medium()
            setShowWheel(showWheel, true)
        }
        // TIDY and SMART_TITLE only store an AiAction in wheelBasic, and SUMMARISE only stores a
        // SmartAction. No AI work starts in this handler.
        GestureAction.TIDY -> {
            editorHaptics.medium()
            setWheelBasic(wheelBasic, AiAction.Tidy)
        }
        GestureAction.SUMMARISE -> {
            editorHaptics.medium()
            setPendingWheelAction(pendingWheelAction, SmartAction.SUMMARISE)
        }
        GestureAction.SMART_TITLE -> {
            editorHaptics.medium()
            setWheelBasic(wheelBasic, AiAction.SuggestTitle)
        }
        // Each mode toggle reads the current value and writes its negation, so a second gesture
        // brings the mode back to where it started.
        GestureAction.CHECKLIST_MODE -> {
            editorHaptics.medium()
            setChecklistMode(checklistMode, !getChecklistMode(checklistMode))
        }
        GestureAction.FOCUS_MODE -> {
            editorHaptics.medium()
            setFocusMode(focusMode, !getFocusMode(focusMode))
        }
        GestureAction.TYPEWRITER_MODE -> {
            editorHaptics.medium()
            setTypewriterMode(typewriterMode, !getTypewriterMode(typewriterMode))
        }
        GestureAction.PIN -> {
            editorHaptics.medium()
            vm.togglePin()
        }
        GestureAction.REMINDER -> {
            editorHaptics.medium()
            setShowReminderPicker(showReminderPicker, true)
        }
        GestureAction.SHARE -> {
            editorHaptics.medium()
            // The title comes from the UI state, but the body is the live editor's plain text. Text
            // that is typed but not yet saved is still shared.
            shareNote(context, getState(state).title, richState.toText())
        }
    }
}

/** Read text from the picked photo into the note. */
internal fun onPhotoPicked(
    rippleScope: CoroutineScope,
    context: android.content.Context,
    aiBusy: MutableState<String?>,
    richState: RichTextState,
    pending: MutableState<PendingResult?>,
    uri: android.net.Uri?,
) {
    // A null uri does nothing. Otherwise text extraction runs in a coroutine on rippleScope and
    // can write its result into pending.
    uri?.let { rippleScope.launch { readTextFromPhoto(context, it, aiBusy, richState, pending) } }
}

/** Save the note and close the editor. */
internal fun onSaveNote(
    vm: EditorViewModel,
    richState: RichTextState,
    onBack: () -> Unit,
    strokes: MutableState<List<DrawingStroke>>,
) {
    // Content and drawing go into the view model before save, so save works on the latest text and
    // strokes. onBack is handed to save rather than called here.
    vm.onContent(richState.toHtml())
    vm.onDrawingData(encodeDrawing(getStrokes(strokes)))
    vm.save(onBack)
}

/**
 * Unwraps the Dp to its raw Float, so 12.dp gives 12f.
 */
internal fun getBackdrop(backdrop: State<Dp>): Float = backdrop.value.value

internal fun onSubListItemsChanged(
    vm: EditorViewModel,
    list: SubList,
    openList: MutableState<SubList?>,
    items: String,
) {
    // The open list is swapped for a copy that holds the new items, so what is shown matches what
    // was sent to the view model.
    vm.updateSubList(list.id, items)
    setOpenList(openList, list.copy(items = items))
}

internal fun onSubListClosed(
    list: SubList,
    rippleScope: CoroutineScope,
    openList: MutableState<SubList?>,
    richState: RichTextState,
    vm: EditorViewModel,
    undoable: MutableState<UndoableAction?>,
) {
    // The open list is cleared right away, and the captured list is applied to the note later in a
    // coroutine.
    setOpenList(openList, null)
    rippleScope.launch {
        dissolveListIntoNote(richState, vm, list, undoable)
    }
}

internal fun onLinkNotePicked(
    richState: RichTextState,
    vm: EditorViewModel,
    linkPicker: MutableState<Boolean>,
    title: String,
) {
    // The picker closes first. The view model then gets the HTML after insertLink has changed it.
    setLinkPicker(linkPicker, false)
    insertLink(richState, title)
    vm.onContent(richState.toHtml())
}

private fun getModelState(modelState: State<LocalLlm.State>): LocalLlm.State = modelState.value

internal fun onSmartActionPicked(action: SmartAction, pendingWheelAction: MutableState<SmartAction?>) {
    setPendingWheelAction(pendingWheelAction, action)
}

internal fun onReminderAdded(
    vm: EditorViewModel,
    context: android.content.Context,
    showReminderPicker: MutableState<Boolean>,
    at: Long,
) {
    setShowReminderPicker(showReminderPicker, false)
    // The id is read before addReminder. Alarms are scheduled only when the id is not 0. With id 0
    // the change stays in the view model state only.
    val id = vm.state.value.noteId
    val (before, after) = vm.addReminder(at)
    // Note the argument order: scheduleAll takes the times after first, while addReminder returns
    // the times before first.
    if (id != 0L) NoteReminders.scheduleAll(context, id, after, before)
}

internal fun onRemindersCleared(
    vm: EditorViewModel,
    context: android.content.Context,
    showReminderPicker: MutableState<Boolean>,
) {
    setShowReminderPicker(showReminderPicker, false)
    val id = vm.state.value.noteId
    // Clearing gives back the same before/after pair, so scheduleAll can cancel the old alarms
    // through the same path.
    val (before, after) = vm.clearReminders()
    if (id != 0L) NoteReminders.scheduleAll(context, id, after, before)
}

internal fun onPlaceSet(
    vm: EditorViewModel,
    context: android.content.Context,
    showPlacePicker: MutableState<Boolean>,
    lat: Double,
    lng: Double,
    label: String,
) {
    setShowPlacePicker(showPlacePicker, false)
    val id = vm.state.value.noteId
    // The place is stored in the view model in any case. Geofence registration happens only for a
    // note whose id is not 0.
    vm.setPlace(lat, lng, label)
    if (id != 0L) PlaceReminders.register(context, id, lat, lng)
}

internal fun onPlaceCleared(
    vm: EditorViewModel,
    context: android.content.Context,
    showPlacePicker: MutableState<Boolean>,
) {
    setShowPlacePicker(showPlacePicker, false)
    val id = vm.state.value.noteId
    // Clearing stores 0.0, 0.0 and an empty label instead of nulls.
    vm.setPlace(0.0, 0.0, "")
    if (id != 0L) PlaceReminders.unregister(context, id)
}

private fun readModelState(modelState: State<LocalLlm.State>): LocalLlm.State = modelState.value

/**
 * Public accessors for the label of the AI task that is running. The other helpers here are
 * private.
 */
fun getRunningLabel(runningLabel: MutableState<String?>): String? = runningLabel.value

fun setRunningLabel(runningLabel: MutableState<String?>, s: String?) {
    runningLabel.value = s
}

private fun getSmartJob(smartJob: MutableState<Job?>): Job? = smartJob.value

private fun setSmartJob(smartJob: MutableState<Job?>, job: Job?) {
    smartJob.value = job
}

/** Run the chosen AI action on the note text. */
internal fun onAiActionPicked(
    richState: RichTextState,
    scope: CoroutineScope,
    textFromPhoto: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    vm: EditorViewModel,
    context: android.content.Context,
    modelState: State<LocalLlm.State>,
    showAiTools: MutableState<Boolean>,
    askAnswer: MutableState<String?>,
    askOpen: MutableState<Boolean>,
    instructOpen: MutableState<Boolean>,
    aiBusy: MutableState<String?>,
    datePicks: MutableState<List<DateFinder.Found>?>,
    runningLabel: MutableState<String?>,
    tagPicks: MutableState<List<String>?>,
    smartJob: MutableState<Job?>,
    cards: MutableState<List<NoteQuestions.Card>?>,
    runSmart: suspend (SmartAction) -> Unit,
    reveal: MutableState<Pair<String, String>?>,
    pending: MutableState<PendingResult?>,
    state: State<EditorUiState>,
    action: AiAction,
) {
    // Readiness is read once. Only Tidy, Checklist and SuggestTitle choose between the model path
    // and the local text tools based on it.
    val ready = readModelState(modelState) is LocalLlm.State.Ready
    // Branches are checked in order and the first match wins. The model-backed lines for Tidy,
    // Checklist and SuggestTitle must stay above their plain versions, or the model path would
    // never run.
    when {
        action is AiAction.Ask -> {
            setShowAiTools(showAiTools, false)
            setAskAnswer(askAnswer, null)
            setAskOpen(askOpen, true)
        }
        action is AiAction.Prompt -> {
            setShowAiTools(showAiTools, false)
            setInstructOpen(instructOpen, true)
        }
        // Date finding runs at once on the plain text. An empty result becomes a message in
        // aiBusy, and no picks are set.
        action is AiAction.FindDates -> {
            setShowAiTools(showAiTools, false)
            val found = DateFinder.find(richState.toText())
            if (found.isEmpty()) setAiBusy(aiBusy, "No dates found in this note")
            else setDatePicks(datePicks, found)
        }
        action is AiAction.SuggestTags -> {
            // The SuggestTags and MakeCards jobs are kept in smartJob. The tools panel is not
            // closed here; showAiTools goes to the worker instead.
            smartJob.value = scope.launch {
                suggestTagsAction(context, richState, runningLabel, aiBusy, tagPicks, showAiTools)
            }
        }
        action is AiAction.MakeCards -> {
            smartJob.value = scope.launch {
                questionsAction(context, richState, runningLabel, aiBusy, cards, showAiTools)
            }
        }
        action is AiAction.TextFromPhoto -> {
            setShowAiTools(showAiTools, false)
            textFromPhoto.launch(arrayOf("image/*"))
        }
        action is AiAction.Tidy && ready -> smartJob.value = scope.launch { tidyAction(runSmart) }
        action is AiAction.Checklist && ready -> smartJob.value = scope.launch { checklistAction(runSmart) }
        action is AiAction.SuggestTitle && ready -> smartJob.value = scope.launch { runTitleSmart(runSmart) }
        action is AiAction.Tidy -> {
            // The text before the change is captured before transformNote. With it, reveal holds
            // the before and after pair, and pending holds the old text.
            val before = richState.toText()
            transformNote(richState, TextTools::tidy)
            vm.onContent(richState.toHtml())
            setReveal(reveal, before to richState.toText())
            setPending(pending, PendingResult(SmartAction.TIDY, "Tidy up", before))
            setShowAiTools(showAiTools, false)
        }
        action is AiAction.Checklist -> {
            val before = richState.toText()
            // The title is guessed from the text before the change. It replaces the current title
            // only when that title is blank or counts as an auto title.
            val source = targetText(richState)
            transformNote(richState, TextTools::toChecklist)
            vm.onContent(richState.toHtml())
            val newTitle = TextTools.guessListTitle(source)
            if (
                newTitle.isNotBlank() &&
                (getState(state).title.isBlank() || TextTools.isAutoTitle(getState(state).title))
            ) {
                vm.onTitle(newTitle)
            }
            setReveal(reveal, before to richState.toText())
            setPending(pending, PendingResult(SmartAction.CHECKLIST, "Make a list", before))
            setShowAiTools(showAiTools, false)
        }
        action is AiAction.SuggestTitle -> {
            // A blank suggestion leaves the title alone and sets no pending result, but the tools
            // panel still closes.
            val title = TextTools.suggestTitle(targetText(richState))
            if (title.isNotBlank()) {
                val before = getState(state).title
                vm.onTitle(title)
                // The previous title goes last into PendingResult, next to the current body text.
                setPending(pending, PendingResult(SmartAction.TITLE, "Suggest a title", richState.toText(), before))
            }
            setShowAiTools(showAiTools, false)
        }
        // InstallModel launches a coroutine whose Job is not put in smartJob, so Cancel leaves a
        // download running.
        action is AiAction.InstallModel -> scope.launch {
            installModel(context, action)
        }
        // Model removal is a direct call with no coroutine.
        action is AiAction.RemoveModel -> LocalLlm.delete(context)
        action is AiAction.Smart -> smartJob.value = scope.launch { runSmartAction(runSmart, action) }
        action is AiAction.Translate -> smartJob.value = scope.launch {
            translateAction(richState, action, aiBusy, pending, showAiTools)
        }
    }
}

internal fun onAskStarted(
    context: android.content.Context,
    askScope: CoroutineScope,
    askBusy: MutableState<Boolean>,
    askAnswer: MutableState<String?>,
    richState: RichTextState,
    askQuestion: MutableState<String>,
    askProgress: MutableState<Pair<Int, Int>?>,
    askPartial: MutableState<Boolean>,
) {
    // Busy is set and the old answer cleared before the coroutine starts, and the shared
    // AiWork.estimate is reset. AiWorkService is started with the label "Reading the note".
    setAskBusy(askBusy, true)
    setAskAnswer(askAnswer, null)
    AiWork.estimate = null
    AiWorkService.start(context, "Reading the note")
    askScope.launch {
        askAboutNote(richState, context, askQuestion, askProgress, askAnswer, askPartial, askBusy)
    }
}
