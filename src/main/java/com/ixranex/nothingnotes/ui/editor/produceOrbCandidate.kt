/*
 * Publishes the note's orb offer, or null when there is none, as produced state.
 */
package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun produceOrbCandidate(
    scope: ProduceStateScope<OrbCandidate?>,
    state: State<EditorUiState>,
) {
    // Runs list detection on Dispatchers.Default, off the main thread.
    scope.value = withContext(Dispatchers.Default) { detectOrbCandidate(state) }
}
