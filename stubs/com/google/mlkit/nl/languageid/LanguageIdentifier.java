// Stand-in for ML Kit's LanguageIdentifier (com.google.mlkit:language-id, served by no registry
// here). It identifies by writing system: each letter's Unicode script names a language (Latin
// "en", Devanagari "hi", Arabic "ar" or "ur" when Urdu-only letters appear, Cyrillic "ru", Han
// "zh" or "ja" when kana appear, Hangul "ko" …), and the language of more than half the letters
// wins. No letters, no majority or an unlisted script gives "und", as ML Kit answers.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.Character.UnicodeScript;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class LanguageIdentifier {

    private static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Map<UnicodeScript, String> BY_SCRIPT = new EnumMap<>(UnicodeScript.class);
    static {
        BY_SCRIPT.put(UnicodeScript.LATIN, "en");
        BY_SCRIPT.put(UnicodeScript.DEVANAGARI, "hi");
        BY_SCRIPT.put(UnicodeScript.BENGALI, "bn");
        BY_SCRIPT.put(UnicodeScript.GUJARATI, "gu");
        BY_SCRIPT.put(UnicodeScript.GURMUKHI, "pa");
        BY_SCRIPT.put(UnicodeScript.TAMIL, "ta");
        BY_SCRIPT.put(UnicodeScript.TELUGU, "te");
        BY_SCRIPT.put(UnicodeScript.KANNADA, "kn");
        BY_SCRIPT.put(UnicodeScript.MALAYALAM, "ml");
        BY_SCRIPT.put(UnicodeScript.ARABIC, "ar");
        BY_SCRIPT.put(UnicodeScript.CYRILLIC, "ru");
        BY_SCRIPT.put(UnicodeScript.GREEK, "el");
        BY_SCRIPT.put(UnicodeScript.HEBREW, "he");
        BY_SCRIPT.put(UnicodeScript.THAI, "th");
        BY_SCRIPT.put(UnicodeScript.GEORGIAN, "ka");
        BY_SCRIPT.put(UnicodeScript.HANGUL, "ko");
        BY_SCRIPT.put(UnicodeScript.HIRAGANA, "ja");
        BY_SCRIPT.put(UnicodeScript.KATAKANA, "ja");
        BY_SCRIPT.put(UnicodeScript.HAN, "zh");
    }

    /** Letters of the Arabic script that Urdu writes and Arabic does not (ٹ ڈ ڑ ں ے). */
    private static final String URDU_LETTERS = "\u0679\u0688\u0691\u06BA\u06D2";

    LanguageIdentifier() {}

    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult(identify(text));
    }

    public void close() {}

    private static String identify(String text) {
        Map<String, Integer> counts = new HashMap<>();
        int letters = 0;
        boolean urdu = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            letters++;
            urdu |= URDU_LETTERS.indexOf(cp) >= 0;
            String language = BY_SCRIPT.get(UnicodeScript.of(cp));
            if (language != null) counts.merge(language, 1, Integer::sum);
        }
        // Japanese writes Han characters beside its kana; Urdu writes the Arabic letters too.
        if (counts.containsKey("ja")) merge(counts, "zh", "ja");
        if (urdu) merge(counts, "ar", "ur");
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() * 2 > letters) return e.getKey();
        }
        return UNDETERMINED_LANGUAGE_TAG;
    }

    private static void merge(Map<String, Integer> counts, String from, String into) {
        Integer n = counts.remove(from);
        if (n != null) counts.merge(into, n, Integer::sum);
    }
}
