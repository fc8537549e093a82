package com.ixranex.nothingnotes.ui.editor

/** Emit a ripple after a delay staggered by the index. */
internal suspend fun emitRippleAfterDelay(
    index: Int,
    host: com.ixranex.nothingnotes.ui.components.ScreenRippleState,
    rippleScope: kotlinx.coroutines.CoroutineScope,
    point: androidx.compose.ui.geometry.Offset,
    editorOrigin: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
) {
    // Each index waits 60 ms longer; index 3 fires after 180 ms.
    kotlinx.coroutines.delay(index * 60L)
    // The point is editor-relative, so the editor origin is added.
    host.emit(rippleScope, editorOrigin.value + point)
}
