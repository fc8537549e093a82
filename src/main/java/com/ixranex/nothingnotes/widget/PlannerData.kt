/*
 * Bundles today's topic rows, the next plan, the streak and per-day statistics, and derives the
 * done and left counts from the rows.
 */
package com.ixranex.nothingnotes.widget

/** Planner snapshot for the widget. */
data class PlannerData(
    val today: List<TopicRow> = emptyList(),
    val nextTopic: String = "",
    val nextSub: String = "",
    val nextWhen: String = "",
    val hasPlans: Boolean = false,
    val streak: Int = 0,
    val history: List<DayStat> = emptyList(),
    val week: List<DayStat> = emptyList(),
) {
    val doneToday: Int get() = today.count { it.done }
    /**
     * For example, five rows with two done leave three.
     */
    val leftToday: Int get() = today.size - doneToday
}
