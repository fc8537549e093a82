package com.ixranex.nothingnotes.ai

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device translation with ML Kit. The source language is auto-identified; the target
 * list shows native scripts.
 *
 * Text is translated line by line so a translated note keeps its structure. Blank lines
 * and a checkbox or list-marker prefix ("[ ] ", "[x] ", "- ", "• ", "1.") are kept; the
 * rest of each line is translated.
 */
object Translator {

    // Target languages, with native-script names.
    val LANGUAGES: List<Language> = listOf(
        Language(TranslateLanguage.ENGLISH, "English"),
        Language(TranslateLanguage.HINDI, "हिन्दी  ·  Hindi"),
        Language(TranslateLanguage.MARATHI, "मराठी  ·  Marathi"),
        Language(TranslateLanguage.BENGALI, "বাংলা  ·  Bengali"),
        Language(TranslateLanguage.GUJARATI, "ગુજરાતી  ·  Gujarati"),
        Language(TranslateLanguage.TAMIL, "தமிழ்  ·  Tamil"),
        Language(TranslateLanguage.TELUGU, "తెలుగు  ·  Telugu"),
        Language(TranslateLanguage.KANNADA, "ಕನ್ನಡ  ·  Kannada"),
        Language(TranslateLanguage.URDU, "اردو  ·  Urdu"),
        Language(TranslateLanguage.SPANISH, "Español"),
        Language(TranslateLanguage.FRENCH, "Français"),
        Language(TranslateLanguage.GERMAN, "Deutsch"),
        Language(TranslateLanguage.ARABIC, "العربية  ·  Arabic"),
        Language(TranslateLanguage.JAPANESE, "日本語  ·  Japanese"),
    )

    /** Language code of [text]'s language, or null if it can't be identified. */
    suspend fun detect(text: String): String? {
        // Only the first 600 characters are sent for identification; blank text returns before a
        // client is created.
        val sample = text.take(600).ifBlank { return null }
        val identifier = LanguageIdentification.getClient()
        return try {
            // A tag that ML Kit's translator does not support maps to null here.
            TranslateLanguage.fromLanguageTag(identifier.identifyLanguage(sample).await())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } finally {
            identifier.close()
        }
    }

    /**
     * Translates [text] into [target], auto-detecting the source when [source] is null,
     * downloading the model on first use. [onProgress] reports plain-language phases.
     * Returns the translated text, or a failure.
     */
    suspend fun translate(
        text: String,
        target: String,
        source: String? = null,
        onProgress: (String) -> Unit = {},
    ): Result<String> {
        if (text.isBlank()) return Result.success(text)
        // With no source given and none identified, English is assumed.
        val from = source ?: detect(text) ?: TranslateLanguage.ENGLISH
        // Same source and target returns the input unchanged, with no model download.
        if (from == target) return Result.success(text)

        val translator = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(from).setTargetLanguage(target).build(),
        )
        return try {
            onProgress("Model check…")
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
            onProgress("Translating…")
            val out = StringBuilder()
            // Splitting on '\n' keeps empty parts, and a newline goes before every part but the
            // first, so the line count stays the same: "a\n\nb" gives 3 parts and 2 newlines.
            text.split('\n').forEachIndexed { i, line ->
                if (i > 0) out.append('\n')
                // A blank line comes out empty, with its whitespace dropped.
                if (line.isBlank()) return@forEachIndexed
                // Keep a checkbox or a short list-marker prefix out of translation.
                val prefix = Regex("""^\s*(\[[ \u00A0xX]?]|[•\-*·+]|\d{1,3}[.)])\s*""")
                    .find(line)?.value ?: ""
                // Each line is its own translate call; if any one fails, the whole note returns a
                // failure and no partial text.
                out.append(prefix).append(translator.translate(line.removePrefix(prefix)).await())
            }
            Result.success(out.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        } finally {
            translator.close()
        }
    }
}

/** Suspend adapter over the Play services Task API. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the waiting coroutine.
    addOnCanceledListener { cont.cancel() }
}
