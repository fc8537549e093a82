/*
 * Lists the actions a gesture can be set to, each with a display label and a one-line description;
 * fromName turns a name string back into an entry.
 */
package com.ixranex.nothingnotes.data

enum class GestureAction(val label: String, val detail: String) {
    OFF("Nothing", "Turn this shortcut off"),
    LINK_NOTE("Link a note", "Pick a note and link to it"),
    UNDO("Undo", "Step back through your edits"),
    REDO("Redo", "Step forward again"),
    TEXT_TOOLS("Text tools", "Open the full AI sheet"),
    AI_WHEEL("AI wheel", "The thumb wheel of quick tools"),
    TIDY("Tidy up", "Fix the shape of what you wrote"),
    SUMMARISE("Summarise", "The key points, in three lines"),
    SMART_TITLE("Smart title", "Read the note and name it"),
    CHECKLIST_MODE("Checklist view", "Switch between text and tickable items"),
    FOCUS_MODE("Focus mode", "Hide everything but the words"),
    TYPEWRITER_MODE("Typewriter mode", "Keep the line you are writing centred"),
    PIN("Pin or unpin", "Hold this note at the top of the list"),
    REMINDER("Remind me…", "Set a time to be nudged"),
    SHARE("Share", "Send the note to another app");

    companion object {
        /**
         * Matching is on the exact, case-sensitive enum name, and null or any unknown name falls
         * back to OFF, so fromName("UNDO") gives UNDO but fromName("undo") gives OFF.
         */
        fun fromName(name: String?): GestureAction = entries.find { it.name == name } ?: OFF
    }
}
