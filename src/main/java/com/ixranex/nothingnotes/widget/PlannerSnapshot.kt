/*
 * Builds a planner snapshot for today from the plan database, serialises it to JSON and hands the
 * same string to four widgets. buildPlannerData reads every plan and item once, then derives
 * today's rows, the next upcoming item, a 30-day history, a 7-day strip and a completion streak,
 * all by filtering items through coversDay. encode and decodePlannerData form a pair, so any key
 * written by encode or encodeStats must be read under the same name by decodePlannerData or
 * decodeStats.
 */
package com.ixranex.nothingnotes.widget

import android.content.Context
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gives labels like "5 Mar"; the locale is fixed when this value is first initialised.
 */
val DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())

private val WEEKDAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE", Locale.getDefault())

/**
 * Half-open range: an item starting on day 10 with spanDays 3 covers days 10, 11 and 12, and a
 * spanDays of 0 covers no day.
 */
private fun PlanItem.coversDay(day: Long): Boolean = epochDay <= day && epochDay + spanDays > day

/**
 * Converts minutes since midnight to a 12-hour label: 0 gives "12 AM", 720 gives "12 PM", and 785
 * gives "1:05 PM".
 */
private fun timeLabel(minuteOfDay: Int): String {
    val h24 = minuteOfDay / 60
    val m = minuteOfDay % 60
    val h12 = when {
        h24 == 0 -> 12
        h24 > 12 -> h24 - 12
        else -> h24
    }
    val ap = if (h24 < 12) "AM" else "PM"
    return if (m == 0) "$h12 $ap" else "%d:%02d %s".format(h12, m, ap)
}

/**
 * Joins only the non-blank parts with a spaced dot, and the plan title is included only when
 * showPlan is true, so the result can be empty.
 */
private fun subLabel(item: PlanItem, plan: Plan?, showPlan: Boolean): String =
    listOfNotNull(
        plan?.title?.takeIf { showPlan && it.isNotBlank() },
        item.parent.takeIf { it.isNotBlank() },
        item.blockLabel.takeIf { it.isNotBlank() },
    ).joinToString("  ·  ")

/** Builds the snapshot for today from the plan database. */
suspend fun buildPlannerData(): PlannerData {
    val dao = NotesApp.get().database.planDao()
    val plans = dao.allPlans().associateBy { it.id }
    val allItems = dao.allItems()
    // With no plans, the default PlannerData is returned, and items are not examined at all.
    if (plans.isEmpty()) return PlannerData()
    // Plan titles only help tell items apart when there is more than one plan.
    val showPlan = plans.size > 1
    val today = LocalDate.now().toEpochDay()

    val todayRows = allItems.filter { it.coversDay(today) }
        .map {
            val plan = plans[it.planId]
            // An item whose plan is missing sorts and displays as midnight.
            val minute = plan?.startMinute ?: 0
            TopicRow(it.id, it.topic, subLabel(it, plan, showPlan), timeLabel(minute), minute, it.done)
        }
        .sortedWith(compareBy<TopicRow>({ it.done }, { it.minuteOfDay }, { it.topic }))

    // This is the earliest item starting after today; on a tie, minByOrNull keeps the first one in
    // list order.
    val nextItem = allItems.filter { it.epochDay > today }.minByOrNull { it.epochDay }
    val nextPlan = nextItem?.let { plans[it.planId] }

    // Last 30 days (oldest → newest) and the seven days starting today.
    val history = (29 downTo 0).map { offset ->
        val d = today - offset
        statsFor(allItems, d, LocalDate.ofEpochDay(d).dayOfMonth.toString())
    }
    val week = (0..6).map { offset ->
        val d = today + offset
        statsFor(allItems, d, LocalDate.ofEpochDay(d).format(WEEKDAY_FMT).uppercase())
    }

    // Streak: consecutive days from today (or yesterday) where every topic was ticked off.
    var streak = 0
    var d = today
    // The loop checks at most 400 days back, so a history of empty days ends the loop with a
    // streak of 0.
    while (d > today - 400) {
        val dayItems = allItems.filter { it.coversDay(d) }
        if (dayItems.isEmpty()) { d--; continue } // no plan that day — don't break the streak
        // An unfinished today is skipped without breaking the streak. For example, today open, the
        // previous two days done and the day before those open gives a streak of 2.
        if (dayItems.all { it.done }) { streak++; d-- } else if (d == today) d-- else break
    }

    return PlannerData(
        today = todayRows,
        nextTopic = nextItem?.topic.orEmpty(),
        nextSub = nextItem?.let { subLabel(it, nextPlan, showPlan) }.orEmpty(),
        nextWhen = nextItem?.let { LocalDate.ofEpochDay(it.epochDay).format(DAY_FMT) }.orEmpty(),
        hasPlans = true,
        streak = streak,
        history = history,
        week = week,
    )
}

private fun statsFor(items: List<PlanItem>, day: Long, label: String): DayStat {
    val dayItems = items.filter { it.coversDay(day) }
    return DayStat(label = label, total = dayItems.size, done = dayItems.count { it.done })
}

/** Serialise to a compact JSON snapshot for the widgets. */
fun PlannerData.encode(): String {
    val arr = JSONArray()
    today.forEach {
        arr.put(JSONObject().put("id", it.id).put("topic", it.topic).put("sub", it.sub)
            .put("time", it.time).put("min", it.minuteOfDay).put("done", it.done))
    }
    return JSONObject()
        .put("today", arr).put("nextTopic", nextTopic).put("nextSub", nextSub)
        .put("nextWhen", nextWhen).put("hasPlans", hasPlans)
        .put("streak", streak).put("history", encodeStats(history)).put("week", encodeStats(week))
        .toString()
}

private fun encodeStats(list: List<DayStat>): JSONArray {
    val arr = JSONArray()
    list.forEach { arr.put(JSONObject().put("l", it.label).put("t", it.total).put("d", it.done)) }
    return arr
}

fun decodePlannerData(json: String): PlannerData {
    // Blank input, malformed JSON and any other exception thrown during parsing all fall back to
    // the default snapshot.
    if (json.isBlank()) return PlannerData()
    return runCatching {
        val o = JSONObject(json)
        val arr = o.optJSONArray("today") ?: JSONArray()
        val rows = (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            // Missing keys become 0, an empty string or false through the opt getters.
            TopicRow(t.optLong("id"), t.optString("topic"), t.optString("sub"),
                t.optString("time"), t.optInt("min"), t.optBoolean("done"))
        }
        // The arguments are positional, so they must follow the constructor's parameter order.
        PlannerData(
            rows, o.optString("nextTopic"), o.optString("nextSub"), o.optString("nextWhen"),
            o.optBoolean("hasPlans"),
            o.optInt("streak"), decodeStats(o, "history"), decodeStats(o, "week"),
        )
    }.getOrDefault(PlannerData())
}

private fun decodeStats(o: JSONObject, key: String): List<DayStat> {
    val arr = o.optJSONArray(key) ?: JSONArray()
    return (0 until arr.length()).map {
        val t = arr.getJSONObject(it)
        DayStat(t.optString("l"), t.optInt("t"), t.optInt("d"))
    }
}

/** Build the fresh snapshot and push it to each planner widget. */
suspend fun pushPlannerWidgets(context: Context) {
    // The snapshot is built and encoded once, and the same string goes to every widget.
    val json = buildPlannerData().encode()
    pushSnapshot(context, PlannerWidget(), json)
    pushSnapshot(context, UpNextWidget(), json)
    pushSnapshot(context, StreakWidget(), json)
    pushSnapshot(context, WeekStripWidget(), json)
}
