package com.ixranex.nothingnotes.widget

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

/** Gap that coalesces a burst of mutations into one refresh. */
private const val COALESCE_MILLIS = 700L

/** Monotonic mutation counter. A refresh proceeds only when no fresher mutation has arrived. */
private val pending = AtomicInteger()

/**
 * Pushes a coalesced refresh of the note-derived widgets (pinned, quick-add, checklist) so rapid
 * successive edits cost one refresh rather than one each. Stale requests yield to a newer one;
 * failures are swallowed.
 */
suspend fun refreshNoteWidgets(context: Context) {
    val requested = pending.incrementAndGet()
    delay(COALESCE_MILLIS)
    if (requested != pending.get()) return // a newer mutation superseded this one
    // Each push is wrapped separately, so one widget failing still lets the others refresh.
    runCatching { PinnedNotesWidget.push(context) }
    runCatching { QuickNoteWidget.push(context) }
    runCatching { ChecklistWidget.push(context) }
}

/** Pushes a refresh of the task planner widgets, swallowing failures. */
suspend fun refreshPlannerWidget(context: Context) {
    runCatching { pushPlannerWidgets(context) }
}
