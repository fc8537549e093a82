package com.ixranex.nothingnotes.ui.editor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.ai.TextTools
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.data.SubList
import com.ixranex.nothingnotes.util.ListDetect
import com.ixranex.nothingnotes.util.ListExtraction
import com.ixranex.nothingnotes.util.NoteReminders
import com.ixranex.nothingnotes.util.PlaceReminders
import com.ixranex.nothingnotes.util.ReminderTimes
import com.ixranex.nothingnotes.util.htmlToPlain
import com.ixranex.nothingnotes.widget.refreshNoteWidgets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The lowest slot not in [taken]; it is added to [taken] before being returned. */
internal fun nextFreeSlot(taken: MutableSet<Int>): Int {
    var s = 0
    // Scans upward from 0, so with taken {0, 1, 3} it returns 2 and taken becomes {0, 1, 2, 3}.
    while (s in taken) s++
    taken += s
    return s
}

/** Escapes plain text so it can be inserted as HTML without being read as markup. */
internal fun escapeHtml(s: String): String = buildString(s.length + 16) {
    for (c in s) when (c) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
    }
}

class EditorViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = (app as NotesApp).repository
    private val _state = MutableStateFlow(EditorUiState())

    /**
     * The folders field of _state is always overwritten with the repository's folders.
     */
    val state: StateFlow<EditorUiState> =
        combine(_state, repo.folders) { s, folders -> s.copy(folders = folders) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), EditorUiState())

    val allNotes: StateFlow<List<Note>> = repo.visibleNotes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Ids of the sub-lists created by the last extraction, as database rows
     * that already exist.
     */
    var lastCreatedListIds: List<Long> = emptyList()
        private set

    /**
     * Sub-lists of the open note — observed reactively, not cached in
     * the editor state, keyed on the open note's id.
     */
    val subLists: StateFlow<List<com.ixranex.nothingnotes.data.SubList>> =
        _state.map { it.noteId }.distinctUntilChanged().flatMapLatest { id ->
            if (id == 0L) kotlinx.coroutines.flow.flowOf(emptyList())
            else repo.subListsOf(id)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun load(noteId: Long, initialFolderId: Long?) {
        // Repeated calls for the open id keep unsaved edits instead of reloading from the
        // repository; so does a new note (0) that has since been given its id.
        if (_state.value.loaded && (_state.value.noteId == noteId || noteId == 0L)) return
        viewModelScope.launch {
            if (noteId == 0L) {
                _state.value = EditorUiState(folderId = initialFolderId, loaded = true)
                return@launch
            }
            val n = repo.getNote(noteId)
            if (n == null) {
                // A missing note yields a blank state with id 0, so a later save creates a new
                // note.
                _state.value = EditorUiState(loaded = true)
            } else {
                // When reminders is blank, a positive reminderAt alone seeds the list; otherwise
                // the list starts empty.
                _state.value = EditorUiState(
                    noteId = n.id, title = n.title, content = n.content,
                    drawingData = n.drawingData,
                    folderId = n.folderId, createdAt = n.createdAt, pinned = n.pinned,
                    pinOrder = n.pinOrder, sortOrder = n.sortOrder, tags = n.tags,
                    reminderAt = n.reminderAt,
                    reminders = com.ixranex.nothingnotes.util.ReminderTimes
                        .parse(n.reminders.ifBlank { if (n.reminderAt > 0) n.reminderAt.toString() else "" }),
                    placeLat = n.placeLat, placeLng = n.placeLng, placeLabel = n.placeLabel,
                    shadePinned = n.shadePinned, loaded = true,
                )
            }
        }
    }

    /**
     * Pull marked blocks out of [html] into sub-lists for the open note.
     * Returns the HTML to put back in the body — or null when nothing was
     * marked. Colours auto-assign from what the note already uses.
     */
    suspend fun extractList(html: String): String? {
        val id = _state.value.noteId
        // An unsaved note has no id to attach sub-lists to; this returns null just as when nothing
        // was marked.
        if (id == 0L) return null
        val result = ListExtraction.extract(html)
        if (!result.extractedAnything) return null
        // One set of the note's existing colours is shared by every block in this extraction.
        val used = repo.subLists(id).map { it.colour }.toMutableSet()
        val createdIds = result.blocks.map { block ->
            val slot = nextFreeSlot(used)
            repo.addSubList(
                com.ixranex.nothingnotes.data.SubList(
                    noteId = id, colour = slot,
                    label = ListExtraction.labelFor(slot), items = block,
                ),
            )
        }
        // This is replaced only after a successful extraction, so the ids can be passed to
        // dropLists to undo that extraction.
        lastCreatedListIds = createdIds
        return result.remainingHtml
    }

    /**
     * Detect list-like blocks in the plain text of [html] and turn them into
     * checklist sub-lists for the open note. Returns the remaining text as
     * HTML paragraphs, or null when no block was found.
     */
    suspend fun extractDetectedLists(html: String): String? {
        val id = _state.value.noteId
        if (id == 0L) return null
        val plain = htmlToPlain(html)
        val blocks = ListDetect.detect(plain)
        if (blocks.isEmpty()) return null
        val used = repo.subLists(id).map { it.colour }.toMutableSet()
        val createdIds = blocks.map { block ->
            val slot = nextFreeSlot(used)
            repo.addSubList(
                SubList(
                    noteId = id, colour = slot,
                    label = ListExtraction.labelFor(slot), title = block.title,
                    items = TextTools.toChecklist(block.items.joinToString("\n")),
                ),
            )
        }
        lastCreatedListIds = createdIds
        // The body is rebuilt from plain text, one paragraph per line, so the original formatting
        // is lost. For example, "a\n\nb" becomes "<p>a</p><p><br></p><p>b</p>".
        return ListDetect.without(plain, blocks).lines().joinToString("") { line ->
            if (line.isBlank()) "<p><br></p>" else "<p>" + escapeHtml(line) + "</p>"
        }
    }

    /**
     * Rows are deleted one at a time; an empty list does nothing.
     */
    suspend fun dropLists(ids: List<Long>) { ids.forEach { repo.deleteSubList(it) } }

    /** Re-adds [list] to the open note as a new row. */
    suspend fun recreateList(list: com.ixranex.nothingnotes.data.SubList) {
        val id = _state.value.noteId
        // Id 0 makes it a new row, and noteId is rebound to the open note. With no saved note
        // open, nothing is added.
        if (id != 0L) repo.addSubList(list.copy(id = 0, noteId = id))
    }

    /** Write the sub-list card's item changes back to the repository. */
    fun updateSubList(id: Long, items: String) {
        viewModelScope.launch { repo.updateSubListItems(id, items) }
    }

    /** Delete [list] and merge its items back into [currentHtml]. */
    suspend fun dissolveSubList(
        list: com.ixranex.nothingnotes.data.SubList, currentHtml: String,
    ): String {
        // The row is deleted first; the merge then uses the items carried in list.
        repo.deleteSubList(list.id)
        return com.ixranex.nothingnotes.util.ListExtraction.merge(currentHtml, list)
    }

    fun onTitle(v: String) { _state.value = _state.value.copy(title = v) }
    /**
     * The editor writes brackets as entities (`&lsqb;`); they are kept as the characters checklists
     * and links are read by, as the repository stores them.
     */
    fun onContent(v: String) { _state.value = _state.value.copy(content = realBrackets(v)) }

    private fun realBrackets(html: String): String = if ('&' !in html) html else html
        .replace("&lsqb;", "[").replace("&lbrack;", "[").replace("&#91;", "[")
        .replace("&rsqb;", "]").replace("&rbrack;", "]").replace("&#93;", "]")
    /** The drawing layer's changes. */
    fun onDrawingData(v: String) { _state.value = _state.value.copy(drawingData = v) }
    fun onTags(v: String) { _state.value = _state.value.copy(tags = v) }
    fun setShadePinned(pinned: Boolean) {
        _state.value = _state.value.copy(shadePinned = pinned)
        // Persisted right away rather than at save time.
        val id = _state.value.noteId
        // For an unsaved note, the flag lives only in state until persistCurrent writes it with
        // the first save.
        if (id != 0L) viewModelScope.launch { repo.setShadePinned(id, pinned) }
    }
    fun setPlace(lat: Double, lng: Double, label: String) {
        _state.value = _state.value.copy(placeLat = lat, placeLng = lng, placeLabel = label)
        val id = _state.value.noteId
        if (id != 0L) {
            viewModelScope.launch { repo.setPlace(id, lat, lng, label) }
        }
    }

    // Multiple reminders. Each operation composes from the current list and
    // persists immediately. reminderAt is kept equal to the next time from
    // the list.
    //
    // Returns (before, after).
    fun addReminder(at: Long): Pair<String, String> =
        mutate { com.ixranex.nothingnotes.util.ReminderTimes.add(it, at) }

    fun removeReminder(at: Long): Pair<String, String> =
        mutate { com.ixranex.nothingnotes.util.ReminderTimes.remove(it, at) }

    fun clearReminders(): Pair<String, String> =
        mutate { _ -> "" }

    /**
     * The list round-trips through its string form. reminderAt is always recomputed from the new
     * string, so it tracks the list. The returned pair lets a caller restore the earlier string.
     */
    private fun mutate(change: (String) -> String): Pair<String, String> {
        val before = com.ixranex.nothingnotes.util.ReminderTimes.format(_state.value.reminders)
        val after = change(before)
        val times = com.ixranex.nothingnotes.util.ReminderTimes.parse(after)
        _state.value = _state.value.copy(
            reminders = times,
            reminderAt = com.ixranex.nothingnotes.util.ReminderTimes.next(after),
        )
        val id = _state.value.noteId
        if (id != 0L) viewModelScope.launch { repo.setReminders(id, after) }
        return before to after
    }

    fun setFolder(id: Long?) { _state.value = _state.value.copy(folderId = id) }
    fun togglePin() { _state.value = _state.value.copy(pinned = !_state.value.pinned) }

    fun save(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs even when a blank new note is skipped, but widgets refresh only after a
            // write.
            if (!persistCurrent()) { onDone(); return@launch }
            refreshNoteWidgets(getApplication())
            onDone()
        }
    }

    /**
     * Persist an edit immediately, without leaving the editor. Same "skip
     * empty" rule as [persistCurrent]; widgets refresh only when something
     * was actually written.
     */
    /** Saves a moment after the last change ([autoSaveAfterDelay]); a newer change cancels it. */
    suspend fun autoSave() = autoSaveAfterDelay(this)

    fun saveSilently() {
        viewModelScope.launch {
            if (persistCurrent()) refreshNoteWidgets(getApplication())
        }
    }

    fun delete(onDone: () -> Unit) {
        // The id is read before launching, so it is the note open at the time of the call.
        val id = _state.value.noteId
        viewModelScope.launch {
            if (id != 0L) repo.deleteNoteById(id)
            refreshNoteWidgets(getApplication())
            onDone()
        }
    }

    /**
     * Canonicalise what the user typed: comma- or space-separated, '#'
     * allowed, blanks and exact duplicates removed, everything stored
     * bare-comma-separated.
     */
    private fun normaliseTags(raw: String): String =
        raw.split(",", " ")
            .map { it.trim().trimStart('#') }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(",")

    /** One save at a time, so a new note is inserted once however many saves overlap. */
    private val saving = Mutex()

    /** Persist the current state to the repository. Shared by save/saveSilently. */
    private suspend fun persistCurrent(): Boolean = saving.withLock {
        val s = _state.value
        // The blank check applies only to unsaved notes. An existing note cleared to blank is
        // still written. Content is judged by its plain text, not its HTML.
        if (s.noteId == 0L && s.title.isBlank() && s.tags.isBlank() &&
            com.ixranex.nothingnotes.util.htmlToPlain(s.content).isBlank()
        ) return@withLock false // never pollute the database with blank notes
        // Persist the stripped form: the next save must not treat the
        // user's own raw whitespace as a change (and re-write).
        val cleanTags = normaliseTags(s.tags)
        // Fields the editor does not show (sourcePath, sourceSyncedAt, deletedAt) keep their values.
        val note = (repo.getNote(s.noteId) ?: Note()).copy(
            id = s.noteId,
            title = s.title.trim(),
            content = s.content,
            drawingData = s.drawingData,
            folderId = s.folderId,
            createdAt = s.createdAt,
            pinned = s.pinned,
            pinOrder = s.pinOrder,
            sortOrder = s.sortOrder,
            tags = cleanTags,
            reminderAt = s.reminderAt,
            reminders = com.ixranex.nothingnotes.util.ReminderTimes.format(s.reminders),
            placeLat = s.placeLat,
            placeLng = s.placeLng,
            placeLabel = s.placeLabel,
            shadePinned = s.shadePinned,
        )
        val newId = repo.saveNote(note)
        // Only a new note or changed tags trigger a state write. Adopting newId makes the next
        // save update this note instead of inserting another. For example, typed tags "#work, home
        // work" are stored and shown as "work,home".
        if (s.noteId == 0L || s.tags != cleanTags) {
            _state.value = _state.value.copy(noteId = newId, tags = cleanTags)
        }
        // Reminders and a place set while the note had no id are armed now that it has one.
        if (s.noteId == 0L) {
            val app = getApplication<Application>()
            if (s.reminders.isNotEmpty()) NoteReminders.scheduleAll(app, newId, ReminderTimes.format(s.reminders))
            if (s.placeLat != 0.0 || s.placeLng != 0.0) PlaceReminders.register(app, newId, s.placeLat, s.placeLng)
        }
        true
    }
}
