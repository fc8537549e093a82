package com.ixranex.nothingnotes.ai

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Question-answering and study-card extraction for a single note,
 * done on the device.
 *
 * How a question is answered comes down to the size of the note:
 *  - A note that fits in one prompt is answered in one pass.
 *  - A longer note is split into passages. Each passage is read in
 *    its own pass, and the answers that find something are then
 *    combined in a second pass.
 */
object NoteQuestions {

    /**
     * The most characters of note text sent to the model in one pass.
     */
    private const val CHUNK_CHARS = 2200

    /**
     * The most passages ever read for one question. Beyond this the
     * most promising passages are read and the rest left out. The
     * answer is labelled partial when that happens.
     */
    private const val MAX_CHUNKS = 8

    /**
     * The model is told to reply with exactly this when a passage has nothing, and answers
     * starting with it are dropped, so the prompt and the check must keep sharing this one
     * constant.
     */
    private const val NOTHING_HERE = "Nothing here"
    /**
     * Applies to each model call on its own. A timed-out passage fails the whole question, while a
     * timed-out combining pass falls back to joining the answers.
     */
    private const val CHUNK_TIMEOUT_MILLIS = 60_000L

    /** The answer, and whether only some of the note's passages were read for it. */
    data class Answer(val text: String, val partial: Boolean)

    /**
     * Splits a note into passages of at most [CHUNK_CHARS] characters,
     * breaking between lines; a single line longer than that is cut.
     */
    private fun chunk(note: String): List<String> {
        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (line in note.lines()) {
            // The +1 counts the newline that will join the line on. For example, 2000 held plus a
            // 200-character line gives 2201, so the passage is closed first.
            val wouldExceed = current.isNotEmpty() &&
                current.length + line.length + 1 > CHUNK_CHARS
            if (wouldExceed) {
                chunks += current.toString()
                current.clear()
            }
            // An over-long line always triggers the flush above, so its pieces follow the earlier
            // passage in order. A 5000-character line gives pieces of 2200, 2200 and 600, and the
            // 600 is never merged with the lines after it.
            if (line.length > CHUNK_CHARS) {
                // A single line too long to hold on its own: cut it.
                line.chunked(CHUNK_CHARS).forEach { chunks += it }
            } else {
                if (current.isNotEmpty()) current.append('\n')
                current.append(line)
            }
        }
        if (current.isNotEmpty()) chunks += current.toString()
        /**
         * Runs of empty lines can form a passage holding only whitespace, and these are dropped.
         */
        return chunks.filter { it.isNotBlank() }
    }

    /** Common words that carry no meaning for matching. */
    private val STOP_WORDS = setOf(
        "the", "a", "an", "is", "are", "was", "were", "of", "to", "in", "on",
        "for", "and", "or", "how", "what", "when", "which", "who", "many",
        "much", "does", "do", "did", "this", "that", "it", "my", "me",
    )

    /**
     * Reads every passage for `MAX_CHUNKS` or fewer. Past that, the
     * passages most likely to hold the answer are read instead, which
     * is nothing but the question's own words appearing in them. Order
     * is kept so the answers read in the note's own sequence.
     */
    private fun rank(chunks: List<String>, question: String): List<Int> {
        if (chunks.size <= MAX_CHUNKS) return chunks.indices.toList()
        // Words are split on anything that is not a letter or digit. Words of two letters or fewer
        // are ignored.
        val wanted = question.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 2 && it !in STOP_WORDS }
            .toSet()
        // With no usable words to match, the first eight passages are read.
        if (wanted.isEmpty()) return chunks.indices.take(MAX_CHUNKS)
        return chunks.indices
            .sortedByDescending { i ->
                val text = chunks[i].lowercase()
                // Counts literal substring hits, so "cat" also scores on "category". The sort is
                // stable, so tied passages keep note order.
                wanted.sumOf { word ->
                    Regex(Regex.escape(word)).findAll(text).count()
                }
            }
            .take(MAX_CHUNKS)
            .sorted()
    }

    suspend fun askNote(
        context: Context,
        note: String,
        question: String,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result<Answer> {
        val body = note.trim()
        // A blank note never reaches the model.
        if (body.isBlank()) return Result.success(Answer("This note is empty.", false))

        val chunks = chunk(body)
        val chosen = rank(chunks, question)
        // Partial is true only when passages were skipped, not when a passage returned nothing.
        val partial = chosen.size < chunks.size

        val perChunk = mutableListOf<String>()
        for ((n, i) in chosen.withIndex()) {
            onProgress(n + 1, chosen.size)
            // This depends on the total passage count, not the chosen one, so any split note gets
            // the "Nothing here" wording. A single passage may return "Not in this note." and that
            // is passed through as the answer.
            val oneOfMany = chunks.size > 1
            val prompt = buildString {
                append("Answer the question using only the text below. ")
                if (oneOfMany) {
                    append("This is one part of a longer note. If this part does not ")
                    append("say, answer exactly: $NOTHING_HERE. ")
                } else {
                    append("If the text does not say, answer exactly: Not in this note. ")
                }
                append("Do not guess, do not use outside knowledge, do not explain ")
                append("your reasoning. Two sentences at most. ")
                append("Write in the same language as the note, including Hinglish.\n\n")
                append(SmartText.guard)
                append("\n\nTEXT:\n")
                append(chunks[i])
                append("\n\nQUESTION:\n")
                append(question.trim())
                append("\n\nANSWER:")
            }
            val raw = withTimeoutOrNull(CHUNK_TIMEOUT_MILLIS) {
                LocalLlm.ask(context, prompt)
            } ?: return Result.failure(
                IllegalStateException("That took too long — try a shorter question"),
            )
            // A model error on any passage discards answers already gathered.
            val answer = raw.getOrElse { return Result.failure(it) }
            val cleaned = SmartText.cleanFor(answer, "ANSWER")
            if (cleaned.isNotBlank() && !cleaned.startsWith(NOTHING_HERE, ignoreCase = true)) {
                perChunk += cleaned
            }
        }

        if (perChunk.isEmpty()) {
            return Result.success(Answer("Not in this note.", partial))
        }
        // One useful answer skips the combining pass entirely.
        if (perChunk.size == 1) {
            return Result.success(Answer(perChunk.first(), partial))
        }

        // Several passages found something. Fold their answers into
        // one; if that fails, the answers are joined as they are.
        onProgress(chosen.size, chosen.size)
        val combinePrompt = buildString {
            append("Below are answers to the same question, each taken from a ")
            append("different part of one note. Combine them into a single answer. ")
            append("Add nothing that is not in them. If they disagree, say what the ")
            append("note contains rather than choosing. Two sentences at most. ")
            append("Write in the same language as the answers.\n\n")
            append(SmartText.guard)
            append("\n\nQUESTION:\n")
            append(question.trim())
            append("\n\nANSWERS FROM EACH PART:\n")
            perChunk.forEachIndexed { i, a -> append("${i + 1}. ").append(a).append('\n') }
        }
        // A timeout, error or blank result here all lead to the plain space-joined fallback.
        val combined = withTimeoutOrNull(CHUNK_TIMEOUT_MILLIS) {
            LocalLlm.ask(context, combinePrompt)
        }?.getOrNull()?.let { SmartText.cleanFor(it, "COMBINED ANSWER") }

        val text = if (!combined.isNullOrBlank()) combined
            else perChunk.joinToString(" ")
        return Result.success(Answer(text, partial))
    }

    /**
     * Writes up to three tags for a note, taken from its own words
     * rather than from a set list.
     *
     * Only the opening of a note is used.
     *
     * Returns tags without the leading hash, lower-cased and without
     * spaces.
     */
    suspend fun suggestTags(context: Context, note: String): Result<List<String>> {
        val body = note.trim().take(CHUNK_CHARS)
        if (body.isBlank()) return Result.success(emptyList())

        val prompt = buildString {
            append("Give 2 to 3 tags for the note below. One word each, lower case, ")
            append("no hash, no punctuation, one per line. Use words that appear in the ")
            append("note or name its subject. No generic tags like note, text or misc.\n\n")
            append(SmartText.guard)
            append("\n\nNOTE:\n")
            append(body)
        }
        val raw = LocalLlm.ask(context, prompt).getOrElse { return Result.failure(it) }

        // Bullet and hash marks are stripped before filtering. Lower-casing comes before distinct,
        // so "Math" and "math" count once.
        val tags = SmartText.cleanFor(raw, "TAGS")
            .lineSequence()
            .map { it.trim().trimStart('#', '-', '*', '•').trim() }
            // Keep single words of 2 to 20 characters.
            .filter { it.isNotBlank() && it.length in 2..20 && ' ' !in it }
            .map { it.lowercase() }
            .distinct()
            .take(3)
            .toList()
        return Result.success(tags)
    }

    data class Card(val question: String, val answer: String)

    /**
     * Writes up to five revision questions, with their answers, from
     * a note.
     *
     * Only the opening of a long note is used.
     */
    suspend fun makeCards(context: Context, note: String): Result<List<Card>> {
        val body = note.trim().take(CHUNK_CHARS)
        if (body.isBlank()) return Result.success(emptyList())

        val prompt = buildString {
            append("Write up to 5 revision questions from the note below, with their ")
            append("answers. Format each as two lines, exactly:\nQ: the question\n")
            append("A: the answer\nOnly ask about things the note actually says. ")
            append("Keep answers to one sentence. ")
            append("Write in the same language as the note, including Hinglish.\n\n")
            append(SmartText.guard)
            append("\n\nNOTE:\n")
            append(body)
        }
        val raw = LocalLlm.ask(context, prompt).getOrElse { return Result.failure(it) }
        val cards = mutableListOf<Card>()
        /**
         * Holds the latest question. A second "Q:" before an "A:" replaces it, and an "A:" with no
         * question is skipped.
         */
        var pending: String? = null
        for (line in SmartText.cleanFor(raw, "CARDS").lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("Q:", ignoreCase = true) ->
                    pending = trimmed.drop(2).trim()
                trimmed.startsWith("A:", ignoreCase = true) -> {
                    val q = pending
                    val a = trimmed.drop(2).trim()
                    if (!q.isNullOrBlank() && a.isNotBlank()) cards += Card(q, a)
                    pending = null
                }
            }
        }
        /**
         * The model may return more than five pairs, so only the first five are kept.
         */
        return Result.success(cards.take(5))
    }
}
