// Stand-in for ML Kit's TextRecognition entry point (com.google.mlkit text-recognition; see
// TextRecognizer). Devanagari options read with tesseract's Hindi and English data, the default
// (Latin) options with English alone.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer(options instanceof DevanagariTextRecognizerOptions ? "hin+eng" : "eng");
    }
}
