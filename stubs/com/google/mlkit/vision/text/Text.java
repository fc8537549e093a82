// Stand-in for ML Kit's recognised Text (com.google.mlkit text-recognition; see TextRecognizer):
// only the whole text, which is all PhotoText.kt reads.
package com.google.mlkit.vision.text;

public final class Text {

    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
