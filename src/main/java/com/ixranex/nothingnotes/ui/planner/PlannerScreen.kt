/*
 * Draws the planner screen in Compose: a back button and header, then a lazy list that always
 * starts with today's entry and then shows one collapsible card per plan, plus a
 * delete-confirmation dialog. The list of plans and today's data come from PlannerViewModel as
 * collected state, and each PlanCard collects its own item flow from the view model by plan id.
 * Item taps play a haptic click and call vm.toggleDone. The delete handler is handed the same
 * state holder the dialog reads, and the dialog shows while that holder is non-null.
 */
package com.ixranex.nothingnotes.ui.planner

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixranex.nothingnotes.data.Plan
import com.ixranex.nothingnotes.data.PlanItem
import com.ixranex.nothingnotes.ui.components.DotHeader
import com.ixranex.nothingnotes.ui.components.GlassSurface
import com.ixranex.nothingnotes.ui.theme.LocalLiquid
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.parallax
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pattern "EEE d MMM" gives text such as "Tue 4 Jun". The locale is read once, when this top-level
 * value is first initialised, so later locale changes are not picked up.
 */
internal val DATE_FMT = DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())

/**
 * The Planner: today's timeline on top, followed by each plan.
 */
@Composable
fun PlannerScreen(onBack: () -> Unit, onEditPlan: (Long) -> Unit, vm: PlannerViewModel = viewModel()) {
    val plans by vm.plans.collectAsState()
    // today is kept as a State object rather than unwrapped, so its value is read wherever
    // PlannerTodayItem reads it, not here.
    val today = vm.today.collectAsState()
    val haptics = LocalHapticBus.current
    // The holder itself is kept so it can be passed to ConfirmDeletePlanClick. confirmDelete below
    // reads and writes this same holder, and null means no dialog.
    val confirmDeleteState = remember { mutableStateOf<Plan?>(null) }
    var confirmDelete by confirmDeleteState

    Scaffold(containerColor = MaterialTheme.colorScheme.background, contentWindowInsets = WindowInsets.systemBars) { pad ->
        Column(Modifier.parallax(0.15f).padding(pad).fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineMedium) }
                DotHeader("Planner")
            }

            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The today entry is always the first item, even when there are no plans.
                item { PlannerTodayItem(haptics, vm, today) }

                // With no plans, only an 8dp spacer follows the today entry.
                if (plans.isEmpty()) {
                    item { Spacer(Modifier.height(8.dp)) }
                }

                // Keying by plan id keeps each card's remembered state (the expanded flag and its
                // item flow) with its plan when plans are added, removed or reordered.
                items(plans, key = { it.id }) { plan ->
                    PlanCard(
                        plan = plan,
                        vm = vm,
                        onEdit = EditPlanClick(haptics, onEditPlan, plan),
                        onResync = ResyncPlanClick(haptics, vm, plan),
                        onDelete = ConfirmDeletePlanClick(haptics, plan, confirmDeleteState),
                        onToggleItem = { item -> haptics.click(); vm.toggleDone(item) },
                    )
                }
            }
        }
    }
    // The dialog sits outside the Scaffold and shows only while a plan is pending. Confirm deletes
    // by id and then clears the pending plan, while Cancel or dismissing clears it without
    // deleting.
    confirmDelete?.let { plan ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { vm.deletePlan(plan.id); confirmDelete = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete syllabus?") },
            text = {
                Text(
                    "Every calendar event for “${plan.title}” will be removed. The note itself stays.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}

/* ───────────────── cards ───────────────── */

@Composable
internal fun TodayCard(items: List<PlanItem>, onToggle: (PlanItem) -> Unit) {
    val liquid = LocalLiquid.current
    // The surface is passed refracting = true only when there is at least one item.
    GlassSurface(Modifier.fillMaxWidth(), refracting = items.isNotEmpty()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(liquid.accent))
                Spacer(Modifier.width(10.dp))
                Text(
                    "TODAY · ${LocalDate.now().format(DATE_FMT)}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(10.dp))
            if (items.isEmpty()) {
                Text(
                    "Nothing scheduled for today",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else items.forEach { ItemRow(it, onToggle) }
        }
    }
}

/**
 * Shows one plan's title, a done count with the calendar name, and a progress bar over all of its
 * items. Tapping the body shows or hides the upcoming items. The resync, edit and delete buttons
 * only call the lambdas passed in.
 */
@Composable
private fun PlanCard(
    plan: Plan,
    vm: PlannerViewModel,
    onEdit: () -> Unit,
    onResync: () -> Unit,
    onDelete: () -> Unit,
    onToggleItem: (PlanItem) -> Unit,
) {
    // remember(plan.id) builds the flow once per plan rather than on every recomposition. The
    // empty initial list makes the card show 0/0 and an empty bar until the first emission.
    val items by remember(plan.id) { vm.itemsOf(plan.id) }.collectAsState(initial = emptyList())
    var expanded by remember { mutableStateOf(false) }
    // done and the progress bar count every item, past ones included, while only upcoming items
    // appear in the expanded list.
    val done = items.count { it.done }
    val today = LocalDate.now().toEpochDay()
    // Items whose span has not ended yet.
    val upcoming = items.filter { it.epochDay + it.spanDays > today }

    GlassSurface(Modifier.fillMaxWidth()) {
        // The whole column toggles expanded, and the icon buttons below take their own taps.
        Column(Modifier.clickable { expanded = !expanded }.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        plan.title.ifBlank { "Untitled" }.uppercase(),
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "$done/${items.size} done · ${plan.calendarName.ifBlank { "calendar" }}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onResync) { Text("⟳") }
                IconButton(onClick = onEdit) { Text("✎") }
                IconButton(onClick = onDelete) { Text("🗑") }
            }
            Spacer(Modifier.height(10.dp))
            // Zero items gives 0f instead of dividing by zero, and 2 done of 5 gives 0.4.
            ProgressBar(if (items.isEmpty()) 0f else done.toFloat() / items.size)

            // Only upcoming items are passed to the expanded content.
            AnimatedVisibility(visible = expanded) { PlanCardContent(upcoming, onToggleItem) }
        }
    }
}

@Composable
internal fun ItemRow(item: PlanItem, onToggle: (PlanItem) -> Unit) {
    val liquid = LocalLiquid.current
    Row(
        Modifier.fillMaxWidth().clickable { onToggle(item) }.padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Filled dot = done, hollow ring = pending.
        Box(
            Modifier.size(16.dp)
                .clip(CircleShape)
                .background(if (item.done) liquid.accent else Color.Transparent)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.topic,
                style = MaterialTheme.typography.bodyMedium,
                color = if (item.done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For example, parent "Unit 2", blockLabel "Morning" and spanDays 3 build "Unit 2 ·
            // Morning · 3d". A span of 1 day adds no suffix.
            val meta = buildString {
                if (item.parent.isNotBlank()) append("${item.parent} · ")
                append(item.blockLabel)
                if (item.spanDays > 1) append(" · ${item.spanDays}d")
            }
            // If the parent is blank, the block label is empty and the span is 1 day, meta is
            // empty and the line is left out.
            if (meta.isNotBlank()) {
                Text(
                    meta.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun ProgressBar(fraction: Float) {
    val liquid = LocalLiquid.current
    Box(
        Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp)
            .clip(RoundedCornerShape(50)).background(liquid.accent))
    }
}
