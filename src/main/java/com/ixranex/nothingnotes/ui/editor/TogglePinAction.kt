/*
 * Wraps the view model's togglePin as a no-argument function object.
 */
package com.ixranex.nothingnotes.ui.editor

internal class TogglePinAction(private val receiver: EditorViewModel) : () -> Unit {
    override fun invoke() {
        receiver.togglePin()
    }
}
