package com.ixranex.nothingnotes.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.ixranex.nothingnotes.util.Markdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "open folder directly" mode: your notes live as plain
 * Markdown files in a folder you choose, and the app syncs both ways on demand.
 *
 * A [Note] maps to a file via its [Note.sourcePath] (relative to the vault
 * root); the baseline is [Note.sourceSyncedAt] — the mtime both sides last
 * agreed on. Per note, sync decides:
 *   • file newer than baseline, note untouched → file wins, note updated;
 *   • note newer than baseline, file untouched → note wins, file rewritten;
 *   • BOTH newer (edited in two places since last sync) → conflict: the
 *     note keeps its text and the phone's version lands on disk as
 *     "<name> (from phone).md".
 * New files become new notes (top folder of the path → [Folder]).
 *
 * Only text files are read.
 */
object Vault {

    private const val MAX_FILE_BYTES = 2L * 1024 * 1024

    data class Result(
        val added: Int = 0,
        val updated: Int = 0,
        val written: Int = 0,
        val conflicts: Int = 0,
        val skipped: Int = 0,
        val error: String? = null,
    ) {
        val touched: Int get() = added + updated + written
    }

    /** Persist access to the folder across restarts. */
    fun remember(context: Context, tree: Uri) {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }

    /** The folder's display name, or an empty string. */
    fun folderName(context: Context, tree: Uri): String = runCatching {
        DocumentFile.fromTreeUri(context, tree)?.name
    }.getOrNull().orEmpty()

    /** True when write access to the folder was actually persisted. */
    fun canWrite(context: Context, tree: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission }

    /** Two-way sync of [tree] against the notes database.
     *
     *  Change detection per side, vs the last agreed mtime baseline:
     *  • the file moved (mtime changed) → the disk wins, UNLESS the phone's
     *    updatedAt has also moved past the baseline → a real two-device edit
     *    → CONFLICT (the note keeps its own text, the phone's version
     *    also lands on disk as "<name> (from phone).md");
     *  • the phone moved (updatedAt changed) and the file didn't → the phone
     *    wins and is written back to disk.
     *
     *  Files with no matching [Note.sourcePath] become new notes (folder
     *  path → that folder). */
    suspend fun sync(context: Context, db: NotesDatabase, tree: Uri): Result =
        withContext(Dispatchers.IO) {
            val root = DocumentFile.fromTreeUri(context, tree)
                ?: return@withContext Result(error = "That folder could not be opened")
            if (!root.canRead()) return@withContext Result(error = "No permission to read that folder")

            val notes = db.noteDao().fromFiles().associateBy { it.sourcePath }
            var added = 0
            var updated = 0
            var written = 0
            var conflicts = 0
            var skipped = 0
            val folders = db.folderDao().allOnce().associateBy { it.name.lowercase() }.toMutableMap()

            /** Get (or create) the Folder named after the path's first segment. */
            suspend fun folderIdFor(path: String): Long? {
                val name = path.trim('/').substringBefore('/')
                if (name.isBlank()) return null
                val key = name.lowercase()
                folders[key]?.let { return it.id }
                val id = db.folderDao().insert(Folder(name = name))
                folders[key] = Folder(id = id, name = name)
                return id
            }

            // ── disk → app, and decide each file's fate ──
            for ((file, relDir) in walk(root, "")) {
                val ext = file.name.orEmpty().substringAfterLast('.', "").lowercase()
                if (ext !in TEXT_EXTENSIONS || file.length() > MAX_FILE_BYTES) {
                    skipped++; continue
                }
                val text = runCatching {
                    context.contentResolver.openInputStream(file.uri)?.use { it.readBytes().decodeToString() }
                }.getOrNull() ?: run { skipped++; continue }
                val path = "$relDir/${file.name}"
                val html = if (ext.startsWith("htm")) text else Markdown.toHtml(text)
                val title = Markdown.titleOf(text).ifBlank { file.name.orEmpty().substringBeforeLast('.') }
                val folderId = folderIdFor(relDir)
                val fileMtime = file.lastModified()
                val existing = notes[path]
                if (existing == null) {
                    db.noteDao().insert(
                        Note(title = title, content = html, folderId = folderId,
                            createdAt = fileMtime, updatedAt = fileMtime,
                            sourcePath = path, sourceSyncedAt = fileMtime)
                    )
                    added++
                } else {
                    val fileChanged = fileMtime > existing.sourceSyncedAt
                    val appChanged = existing.updatedAt > existing.sourceSyncedAt
                    when {
                        fileChanged && appChanged -> {
                            // BOTH sides moved since the last sync — a real two-device
                            // conflict. The note keeps its text and the phone's version
                            // is put aside on disk next to the file. Both sides are then the
                            // new baseline, so later edits on either side sync again.
                            if (writeConflictCopy(context, root, path, existing)) {
                                db.noteDao().update(existing.copy(sourceSyncedAt = maxOf(fileMtime, existing.updatedAt)))
                                conflicts++
                            } else skipped++
                        }
                        fileChanged -> {
                            db.noteDao().update(
                                existing.copy(title = title, content = html,
                                    folderId = folderId ?: existing.folderId,
                                    updatedAt = fileMtime, sourceSyncedAt = fileMtime)
                            )
                            updated++
                        }
                        appChanged -> {
                            // the phone's version wins — write it back to disk
                            if (write(context, file, existing)) {
                                db.noteDao().update(existing.copy(sourceSyncedAt = file.lastModified()))
                                written++
                            } else skipped++
                        }
                        // neither side moved — nothing to do
                    }
                }
            }
            Result(added, updated, written, conflicts, skipped)
        }

    /** Overwrites [file] with the note's content as Markdown. */
    private fun write(context: Context, file: DocumentFile, note: Note): Boolean = runCatching {
        val text = Markdown.fromHtml(note.content)
        context.contentResolver.openOutputStream(file.uri, "wt")?.use {
            it.write(text.toByteArray(Charsets.UTF_8))
        } != null
    }.getOrDefault(false)

    /** Conflict resolution: the phone's version is written ON DISK as a sibling
     *  "<name> (from phone).md" — the original file is left as it is. */
    private fun writeConflictCopy(context: Context, root: DocumentFile, path: String, note: Note): Boolean = runCatching {
        val folderRel = path.substringBeforeLast('/', "")
        val base = path.substringAfterLast('/').substringBeforeLast('.')
        val copyName = "$base (from phone).md"
        val parent = folderFor(root, folderRel) ?: return false
        val out = (parent.findFile(copyName) ?: parent.createFile("text/markdown", copyName)) ?: return false
        val stream = context.contentResolver.openOutputStream(out.uri, "wt") ?: return false
        stream.use {
            it.write(Markdown.fromHtml(note.content).toByteArray(Charsets.UTF_8))
        }
        true
    }.getOrDefault(false)

    /** Resolve a vault-relative folder path back to its DocumentFile. */
    private fun folderFor(root: DocumentFile, relative: String): DocumentFile? {
        var dir: DocumentFile? = root
        for (part in relative.split('/').filter { it.isNotBlank() }) {
            dir = dir?.findFile(part)?.takeIf { it.isDirectory } ?: return null
        }
        return dir
    }

    /** Depth-limited recursive walk yielding (file, vault-relative folder), skipping dot-files. */
    private fun walk(dir: DocumentFile, relative: String, depth: Int = 0): List<Pair<DocumentFile, String>> {
        if (depth > 6) return emptyList()
        val out = mutableListOf<Pair<DocumentFile, String>>()
        for (child in dir.listFiles()) {
            val name = child.name ?: continue
            if (name.startsWith(".")) continue
            if (child.isDirectory) out += walk(child, "$relative/$name", depth + 1)
            else out += child to relative
        }
        return out
    }

    private val TEXT_EXTENSIONS = setOf("md", "markdown", "txt", "text", "html", "htm")
}
