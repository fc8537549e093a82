package com.ixranex.nothingnotes.ai

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads the words in a photo with ML Kit's text recogniser.
 *
 * The image is read twice, once with the latin model and once with the
 * Devanagari one, and the longer reading wins. A reading that fails comes
 * back as an empty string, so one model failing doesn't throw away what the
 * other one read. If neither finds any text, the result is a failure.
 */
object PhotoText {

    suspend fun read(context: Context, uri: Uri): Result<String> =
        withContext(Dispatchers.IO) {
            // A missing or undecodable file and the blank-text error both end up as a failed
            // Result rather than an exception.
            runCatching {
                val image = InputImage.fromFilePath(context, uri)

                val latin = recognise(image, TextRecognizerOptions.DEFAULT_OPTIONS)
                // A failed Devanagari reading comes back empty, and the
                // latin reading still counts.
                val devanagari = recognise(image, DevanagariTextRecognizerOptions.Builder().build())

                // Length counts characters, and a tie keeps the latin reading: 12 latin characters
                // against 12 Devanagari gives the latin one. The blank check runs before trim, so
                // a reading of only spaces fails.
                listOf(latin, devanagari)
                    .maxByOrNull { it.length }      // more words is more right
                    .orEmpty()
                    .ifBlank { error("No readable text in that image") }
                    .trim()
            }
        }

    /** One reading with a fresh recogniser, which is closed once the task completes. */
    private suspend fun recognise(image: InputImage, options: TextRecognizerOptionsInterface): String =
        suspendCancellableCoroutine { cont ->
            val recogniser = TextRecognition.getClient(options)
            recogniser.process(image)
                .addOnSuccessListener { cont.resume(it.text) }
                .addOnFailureListener { cont.resume("") } // nothing read is not an error
                .addOnCompleteListener { runCatching { recogniser.close() } }
        }
}
