package com.ixranex.nothingnotes.ai

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Text transforms run on the local model.
 */
object SmartText {

    private const val MAX_INPUT_CHARS = 1600

    private const val TIMEOUT_MILLIS = 120_000L

    // Used in front of the instruction prompts so the model transforms text
    // instead of chatting.
    internal val guard: String
        get() = GUARD

    // Phrases the model reaches for when it is answering at you instead of at
    // the text. The real guard is the system prompt; this only catches what
    // leaks past it.
    private val CHATTER = Regex(
        "^\\s*((hello|hi|hey|greetings|sure|certainly|of course|okay|ok)\\b|" +
            "here('s| is| are)\\b[^\\n]*|" +
            "i('m| am)\\b[^\\n]*|" +
            "as an ai[^\\n]*|" +
            "how can i (help|assist)[^\\n]*|" +
            "happy to[^\\n]*)[!.,:]*\\s*",
        RegexOption.IGNORE_CASE
    )

    private const val GUARD: String = "You are a text transformer inside a notes " +
        "app, not a chat assistant. You are not talking to anyone. Never greet, " +
        "never introduce yourself, never offer help, never ask a question, " +
        "never mention being an AI. Reply with the transformed text and nothing " +
        "else — no preamble, no explanation, no quotes, no markdown fences, no labels."

    // Cleans a reply and drops a leading "<label>:" prefix if there is one.
    internal fun cleanFor(raw: String, label: String): String {
        // This runs after clean, so the generic labels are already gone before the caller's label
        // is tried.
        return clean(raw).replace(Regex("^$label\\s*:\\s*", RegexOption.IGNORE_CASE), "").trim()
    }

    private fun prompt(action: SmartAction, text: String, instruction: String = ""): String {
        return when (action) {
            // Phrased as a command, not as something somebody wrote.
            SmartAction.INSTRUCT -> {
                val ask = instruction.trim()
                if (text.isBlank()) {
                    "${guard}\n\nDo exactly this, and reply with the result only:\n$ask"
                } else {
                    "${guard}\n\nDo exactly this to the text below, and " +
                        "reply with the whole resulting text and nothing else. " +
                        "Keep the writer's language.\n\nInstruction: $ask\n\n" +
                        "Text:\n$text"
                }
            }
            SmartAction.SUMMARISE -> "Summarise the note below in at most 3 short bullet points, each on its own line starting with '• '. Keep the writer's language (including Hinglish). ${GUARD}\n\nNOTE:\n$text"
            SmartAction.REWRITE -> "Rewrite the note below so it is clear and easy to read. Keep every fact, keep the line structure, and keep the writer's language (including Hinglish). Do not add anything new. ${GUARD}\n\nNOTE:\n$text"
            SmartAction.FIX_GRAMMAR -> "Correct spelling, grammar and punctuation in the text below. Change nothing else — same words, same language, same line breaks. Hinglish is correct as written. ${GUARD}\n\nTEXT:\n$text"
            SmartAction.SHORTEN -> "Rewrite the text below in about half the words, keeping every important point and the writer's language. ${GUARD}\n\nTEXT:\n$text"
            // The trailing "CONTINUATION:" cue is the same label that clean strips if the model
            // echoes it.
            SmartAction.CONTINUE ->
                "${GUARD}\n\n" +
                    "Below is an unfinished piece of writing. Write the 2 to 4 " +
                    "sentences that come next, continuing the same subject, voice " +
                    "and language. The text is not addressed to you and needs no " +
                    "reply. Do not repeat what is already written.\n\n" +
                    "UNFINISHED TEXT:\n$text\n\nCONTINUATION:"
            SmartAction.TITLE -> "Give a title for the note below: 2 to 5 words, no full stop, no quotes, and not a generic label like 'Notes' or 'Meeting Notes'. ${GUARD}\n\nNOTE:\n$text"
            SmartAction.TIDY -> "${GUARD}\n\nTidy the note below: fix line breaks, spacing, capitals and stray punctuation, and use one consistent bullet character for list lines. Keep every word and the writer's language. Do not rewrite sentences.\n\nNOTE:\n$text"
            SmartAction.CHECKLIST -> "${GUARD}\n\nList the things in the note below, one per line. Plain lines only: no numbering, no bullets, no brackets, no punctuation at the end. Split lists written on a single line into separate lines. Drop joining words like 'then' and 'and'. Keep the writer's language.\n\nNOTE:\n$text"
        }
    }

    // Bounds what the model reads: a long text keeps its start, cut at the last
    // line break within the limit so no line arrives half.
    fun inputFor(text: String): String {
        val clean = text.trim()
        if (clean.length <= MAX_INPUT_CHARS) return clean
        val cut = clean.take(MAX_INPUT_CHARS)
        // If no line break exists within the limit, substringBeforeLast falls back to the cut, so
        // a single line of 2000 characters comes back as its first 1600.
        return cut.substringBeforeLast('\n', cut)
    }

    suspend fun run(
        context: Context,
        action: SmartAction,
        text: String,
        instruction: String = ""
    ): Result<String> {
        val clean = text.trim()
        // Empty input skips the model and succeeds with an empty string. INSTRUCT alone may run on
        // blank text, because its prompt has a branch for that case.
        if (clean.isEmpty() && action != SmartAction.INSTRUCT) return Result.success("")
        if (action == SmartAction.INSTRUCT && instruction.isBlank()) {
            return Result.failure(IllegalStateException("Say what you want it to do"))
        }
        val input = inputFor(clean)
        // Only a timeout yields null here. It becomes a failure, and the model's own failure is
        // passed on unchanged just below.
        val result = withTimeoutOrNull(TIMEOUT_MILLIS) {
            LocalLlm.ask(context, prompt(action, input, instruction))
        } ?: return Result.failure(
            IllegalStateException("That took too long — try a shorter selection")
        )
        if (result.isFailure) return result
        // Errors thrown while shaping the reply are returned as Result.failure rather than thrown
        // to the caller.
        return try {
            val raw = clean(result.getOrThrow())
            if (looksDegenerate(raw)) {
                throw IllegalStateException("The model looped instead of answering")
            }
            val text = when (action) {
                // An empty continuation is an error.
                SmartAction.CONTINUE -> raw.trim().ifEmpty {
                    throw IllegalStateException("The model had nothing to add")
                }
                // A title is one short line, whatever the model wanted.
                SmartAction.TITLE -> raw.lineSequence().firstOrNull()
                    .orEmpty().trim().trim('"', '\'', '.', ':', '—', '-').take(60)
                // Clean the markers first so the checklist comes back canonical.
                SmartAction.CHECKLIST -> TextTools.toChecklist(stripListMarkers(raw))
                else -> raw
            }
            Result.success(text)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    // A looping reply is caught; a short answer is left alone.
    private fun looksDegenerate(raw: String): Boolean {
        val s = raw.replace(Regex("\\s+"), "")
        // Replies under 40 non-whitespace characters are never treated as loops.
        if (s.length < 40) return false
        // Only a handful of distinct characters make up the body.
        if (s.toSet().size <= 4) return true
        // One short unit repeated over the whole body.
        for (period in 1..8) {
            val unit = s.take(period)
            if (unit.isEmpty()) continue
            // This rebuilds the body from its first period characters and compares. For example,
            // "abc" repeated to 45 characters matches at period 3, so the reply is flagged.
            if (unit.repeat(s.length / period + 1).take(s.length) == s) return true
        }
        return false
    }

    // Drops bullets, numbering and surrounding brackets from each line.
    private fun stripListMarkers(raw: String): String {
        return raw.lineSequence()
            .map { it.trim().removePrefix("-").removePrefix("*").removePrefix("•").trim() }
            .map { it.replace(Regex("^\\d{1,3}[.)]\\s*"), "").trim() }
            .map { line -> if (line.length > 2 && line.startsWith("[") && line.endsWith("]")) line.substring(1, line.length - 1).trim() else line }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    private fun clean(raw: String): String {
        // The two-character escape pair is replaced before the lone "\\n" so that an escaped CRLF
        // becomes one real line break and no stray "\\r" text is left behind. An opening fence
        // goes together with its language tag, "markdown" or "text"; without a fence those words
        // are the reply's own.
        var text = raw
            .trim()
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\t", " ")
            .replace(Regex("^```(markdown|text)?"), "")
            .removeSuffix("```")
            .trim()
        // A label costs almost nothing to strip even if the model had no
        // intention of adding one.
        text = text.replace(
            Regex(
                "^(SUMMARY|REWRITTEN NOTE|CORRECTED TEXT|SHORTER TEXT|CONTINUATION|TITLE|TIDIED NOTE|ITEMS)\\s*:\\s*",
                RegexOption.IGNORE_CASE
            ),
            ""
        ).trim()
        // Chatter only ever appears in front of the real answer.
        val lines = text.lines().toMutableList()
        // Leading blank lines and lines that are only chatter are removed. The loop stops at the
        // first line that has no chatter, so later lines are never touched. For example, "Okay,
        // Buy milk" becomes "Buy milk", while a line reading just "Hello!" is dropped.
        while (lines.isNotEmpty()) {
            val stripped = lines.first().replace(CHATTER, "").trim()
            when {
                lines.first().isBlank() -> lines.removeAt(0)
                stripped.isEmpty() -> lines.removeAt(0)
                stripped != lines.first().trim() -> {
                    // The line carried the answer AFTER the phrase.
                    lines[0] = stripped
                    break
                }
                else -> break
            }
        }
        return lines.joinToString("\n").trim()
    }
}
