// Stand-in for ML Kit's TranslateLanguage (com.google.mlkit:translate, served by no registry
// here): the language codes Translator.kt lists, and fromLanguageTag over the codes that count as
// translatable (those plus what the stand-in language identifier can name; which pairs really
// translate is the stand-in translator's matter).
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TranslateLanguage {

    public static final String ARABIC = "ar";
    public static final String BENGALI = "bn";
    public static final String ENGLISH = "en";
    public static final String FRENCH = "fr";
    public static final String GERMAN = "de";
    public static final String GUJARATI = "gu";
    public static final String HINDI = "hi";
    public static final String JAPANESE = "ja";
    public static final String KANNADA = "kn";
    public static final String MARATHI = "mr";
    public static final String SPANISH = "es";
    public static final String TAMIL = "ta";
    public static final String TELUGU = "te";
    public static final String URDU = "ur";

    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
        ARABIC, BENGALI, ENGLISH, FRENCH, GERMAN, GUJARATI, HINDI, JAPANESE, KANNADA, MARATHI,
        SPANISH, TAMIL, TELUGU, URDU, "el", "he", "ka", "ko", "ru", "th", "zh"));

    private TranslateLanguage() {}

    /** The code for a BCP-47 tag ("hi", "zh-Hant", "en_GB"), or null when it can't be translated. */
    public static String fromLanguageTag(String languageTag) {
        String language = languageTag.split("[-_]", 2)[0].toLowerCase(Locale.ROOT);
        return SUPPORTED.contains(language) ? language : null;
    }
}
