package com.ixranex.nothingnotes.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity

/**
 * Detects a multi-finger tap.
 *
 * It watches in the Initial pass, before any child sees the pointers, and
 * only observes them without consuming. It tracks every finger's start
 * point and travel, and on lift asks [FingerTapRule.isTap] whether the
 * peak finger count, movement and duration make a tap.
 *
 * When it does, [onTap] receives the start positions of up to [fingers]
 * fingers, in the order they went down.
 */
@Composable
fun Modifier.onFingerTap(fingers: Int, onTap: (List<Offset>) -> Unit): Modifier {
    val density = LocalDensity.current
    val slopPx = with(density) { FingerTapRule.SLOP.toPx() }
    // Lets the remembered handler call the newest onTap without restarting pointer input whenever
    // the caller passes a new lambda.
    val latest by rememberUpdatedState(onTap)

    // Keyed on slop and finger count, so pointerInput restarts only when one of these changes.
    val handler: suspend PointerInputScope.() -> Unit = remember(slopPx, fingers) {
        {
            awaitPointerEventScope {
                while (true) {
                    var event = awaitPointerEvent(PointerEventPass.Initial)
                    // Events with no finger pressed start no gesture.
                    if (event.changes.none { it.pressed }) continue

                    val started = System.currentTimeMillis()
                    val start = LinkedHashMap<Long, Offset>()
                    var peak = 0
                    var moved = false

                    // The gesture runs while any finger is still down.
                    while (event.changes.any { it.pressed }) {
                        val down = event.changes.filter { it.pressed }
                        peak = maxOf(peak, down.size)
                        for (change in down) {
                            // Keeps the first position seen per pointer id; insertion order is
                            // down order, which take(fingers) relies on.
                            val origin = start.getOrPut(change.id.value) { change.position }
                            // Once any finger passes the slop, moved stays true for the rest of
                            // the gesture.
                            if ((change.position - origin).getDistance() > slopPx) moved = true
                        }
                        event = awaitPointerEvent(PointerEventPass.Initial)
                    }

                    val duration = System.currentTimeMillis() - started
                    if (FingerTapRule.isTap(peak, fingers, moved, duration)) {
                        latest(start.values.toList().take(fingers))
                    }
                }
            }
        }
    }

    return pointerInput(fingers, handler)
}
