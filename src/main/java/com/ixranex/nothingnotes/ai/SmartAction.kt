package com.ixranex.nothingnotes.ai

/**
 * The thing you are asking the model to do.
 *
 * [INSTRUCT] is the escape hatch: you type what you want done, in your own
 * words.
 */
enum class SmartAction(
    val label: String,
    val sub: String,
) {
    /**
     * Any entry added here replaces the note's text unless replacesText is changed too, since only
     * TITLE is left out.
     */
    SUMMARISE  ("Summarise",        "The key points, in three lines"),
    REWRITE    ("Rewrite clearly",  "Same meaning, better sentences"),
    FIX_GRAMMAR("Fix grammar",      "Spelling and punctuation only"),
    SHORTEN    ("Make it shorter",  "Half the length, nothing lost"),
    CONTINUE   ("Continue writing", "Carries on from where you stopped"),
    TITLE      ("Smart title",      "Reads the whole note and names it"),
    TIDY       ("Tidy up",          "Fixes the shape of what you wrote"),
    CHECKLIST  ("Make a checklist", "Splits it into items you can tick"),
    /**
     * INSTRUCT also replaces the note's text, whatever the typed request asks for.
     */
    INSTRUCT   ("Prompt",           "Tell it what to do, in your own words");

    /**
     * TITLE is the one action that does *not* replace the note's text.
     * It writes a name, not the note.
     */
    val replacesText: Boolean get() = this != TITLE
}
