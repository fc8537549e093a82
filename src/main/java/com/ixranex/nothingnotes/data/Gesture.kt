package com.ixranex.nothingnotes.data

/**
 * The gestures that each get their own row; [default] is the action a gesture
 * performs until another one is picked for it.
 */
enum class Gesture(val label: String, val detail: String, val default: GestureAction) {
    TWO_FINGER_TAP("Two-finger tap", "Tap with two fingers", GestureAction.UNDO),
    /**
     * Three fingers also fire the phone's own screenshot, so the detail warns that both happen
     * together.
     */
    THREE_FINGER_TAP(
        "Three-finger tap",
        "Tap with three fingers — your phone also takes a screenshot",
        GestureAction.LINK_NOTE,
    ),
    BACK_TAP("Knock twice on the back", "Two taps on the back of the phone", GestureAction.AI_WHEEL),
    SHAKE("Shake", "Shake the phone", GestureAction.TIDY),
}
