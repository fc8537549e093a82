// Stand-in for ML Kit's TextRecognizerOptionsInterface (com.google.mlkit text-recognition; see
// TextRecognizer): the type of the Latin and Devanagari recogniser options.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {}
