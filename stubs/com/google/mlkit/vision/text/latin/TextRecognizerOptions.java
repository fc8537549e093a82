// Stand-in for ML Kit's Latin-script recogniser options (com.google.mlkit:text-recognition; see
// com.google.mlkit.vision.text.TextRecognizer).
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
