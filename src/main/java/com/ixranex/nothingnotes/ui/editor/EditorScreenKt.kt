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

private fun getPendingWheelAction(pendingWheelAction: MutableState<SmartAction>): SmartAction = pendingWheelAction.value

private fun setPendingWheelAction(pendingWheelAction: MutableState<SmartAction>, arg: SmartAction) { pendingWheelAction.value = arg }

private fun getWheelBasic(wheelBasic: MutableState<AiAction>): AiAction = wheelBasic.value

private fun setWheelBasic(wheelBasic: MutableState<AiAction>, arg: AiAction) { wheelBasic.value = arg }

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

private fun getTagPicks(tagPicks: MutableState<List<String>>): List<String> = tagPicks.value

/**
 * List is read-only here, so adding a pick means passing a new list such as current + tag.
 * Assigning the new reference is what notifies readers, while changing a list's contents behind
 * the holder's back would not.
 */
internal fun setTagPicks(tagPicks: MutableState<List<String>>, arg: List<String>) { tagPicks.value = arg }

private fun getDatePicks(datePicks: MutableState<List<DateFinder.Found>>): List<DateFinder.Found> = datePicks.value

private fun setDatePicks(datePicks: MutableState<List<DateFinder.Found>>, arg: List<DateFinder.Found>) { datePicks.value = arg }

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
