/*
 * Builds a graph of the links between notes and shows it as a canvas you can pan, zoom and tap.
 * Edges come from the note list and the linked notes become Node objects. A LaunchedEffect then
 * moves those nodes by a force simulation, one step per frame. Node positions are plain fields
 * rather than Compose state, so the effect bumps `frame` after each step, and the Canvas and the
 * accessibility spots read `frame` to redraw and re-place. The pan and zoom values written by the
 * transform gesture feed the drawing, the tap hit test and the spot offsets alike, so all three
 * share one screen mapping: centre + pan + position × zoom.
 */
package com.ixranex.nothingnotes.ui.graph

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.ui.editor.ORB_COLOURS
import com.ixranex.nothingnotes.ui.home.HomeViewModel
import com.ixranex.nothingnotes.util.LocalHapticBus
import com.ixranex.nothingnotes.util.NoteLinks
import com.ixranex.nothingnotes.util.htmlToPlain
import com.ixranex.nothingnotes.util.parallax

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The Connections view: every note that is linked to (or from) another note,
 * drawn as a force-directed graph.
 *
 * Links come from the `[[Title]]` markers in note content. A note nothing
 * points at and that points at nothing stays off the canvas.
 */
@Composable
fun GraphScreen(
    onBack: () -> Unit,
    onOpenNote: (Long) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val uiState by vm.uiState.collectAsState()
    val haptics = LocalHapticBus.current
    val measurer = rememberTextMeasurer()

    var pan by remember { mutableStateOf(Offset.Zero) }
    var zoom by remember { mutableStateOf(1f) }
    // Only this counter tells Compose that the layout moved, because the simulation writes to Node
    // fields that Compose does not observe.
    var frame by remember { mutableIntStateOf(0) }

    val notes = uiState.notes

    // Edges are computed once per change of the note list and kept distinct.
    // Only notes with a title can be link targets.
    val edges = remember(notes) {
        // Blank-titled notes can still link out, but they can never be resolved as a target,
        // because only this list is passed to resolve.
        val linkable = notes.filter { it.title.isNotBlank() }
        notes.flatMap { note ->
            if (!NoteLinks.mightHaveLinks(note.content)) return@flatMap emptyList<Pair<Long, Long>>()
            val plain = htmlToPlain(note.content)
            NoteLinks.find(plain).mapNotNull { link ->
                val target = NoteLinks.resolve(link.title, linkable)
                // Unresolved titles and links to the note itself are dropped. Each pair runs from
                // source to target, so A→B and B→A stay as two separate edges, while distinct()
                // collapses repeated links from one note to the same target.
                if (target == null || target.id == note.id) null else note.id to target.id
            }
        }.distinct()
    }

    // Only notes that are actually linked get a place on the canvas.
    val nodes = remember(notes, edges) {
        val connected = edges.flatMap { listOf(it.first, it.second) }.toSet()
        // Counts every edge end, so a note in A→B and B→A gets degree 2 and a note linked to by
        // three others gets 3.
        val degree = edges.flatMap { listOf(it.first, it.second) }.groupingBy { it }.eachCount()
        // `i` follows the order of the note list after filtering, so the seed spot depends on
        // where each note sits in that list.
        notes.filter { it.id in connected }.mapIndexed { i, n ->
            // Seed on a golden-angle spiral so nothing starts on top of anything else.
            val angle = i * 2.399963f
            // For example, i = 0 gives radius 40 at angle 0, which is (40, 0). i = 4 gives radius
            // 40 + 26·2 = 92.
            val radius = 40f + 26f * sqrt(i.toFloat())
            Node(
                note = n,
                position = Offset(radius * cos(angle), radius * sin(angle)),
                degree = degree[n.id] ?: 1,
            )
        }
    }

    // Settle the layout. Recomputed when the graph changes; `frame` is bumped
    // every step so the canvas knows to redraw, and each step waits for a frame.
    LaunchedEffect(nodes) {
        if (nodes.isEmpty()) return@LaunchedEffect
        // Maps note id to list position, so the spring loop can find both ends of an edge without
        // a search.
        val index = nodes.withIndex().associate { (i, n) -> n.note.id to i }
        // Runs a fixed 300 steps and then stops. A new note list builds new Node objects, which
        // restarts this effect from fresh seed positions.
        repeat(300) {
            // Pairwise repulsion plus a gentle pull toward the centre, then damping.
            for (i in nodes.indices) {
                var force = Offset.Zero
                for (j in nodes.indices) {
                    if (i == j) continue
                    val d = nodes[i].position - nodes[j].position
                    // The floor keeps the division finite when two nodes coincide.
                    val dist = hypot(d.x, d.y).coerceAtLeast(0.01f)
                    // The push falls off with the square of the distance. At 100 px it is 0.26,
                    // and at 10 px it is 26.
                    force += d / dist * (2600f / (dist * dist))
                }
                // The pull grows with distance from the centre. A node 500 px out is pulled back
                // by 6 per step, which keeps unconnected clusters from drifting away.
                force -= nodes[i].position * 0.012f
                // Multiplying by 0.82 each step bleeds off velocity so the layout comes to rest.
                // Positions are not touched until later, so the loop order does not change the
                // forces.
                nodes[i].velocity = (nodes[i].velocity + force) * 0.82f
            }
            // Springs along the links.
            for ((a, b) in edges) {
                val ia = index[a] ?: continue
                val ib = index[b] ?: continue
                val d = nodes[ib].position - nodes[ia].position
                val dist = hypot(d.x, d.y).coerceAtLeast(0.01f)
                // The rest length is 90 px. At 190 px the ends are drawn together by 4.5 each, and
                // below 90 px they are pushed apart. A pair linked both ways gets this pull twice
                // per step.
                val pull = d / dist * ((dist - 90f) * 0.045f)
                nodes[ia].velocity += pull
                nodes[ib].velocity -= pull
            }
            for (node in nodes) {
                // Positions move only after every velocity has been worked out, so every force in
                // a step sees the same snapshot.
                node.position += node.velocity
            }
            // The bump comes before the wait, so each step is drawn once on the following frame.
            frame++
            withFrameNanos { }
        }
    }

    Scaffold(containerColor = MaterialTheme.colorScheme.background, contentWindowInsets = WindowInsets.systemBars) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                Text("CONNECTIONS", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
            }

            if (nodes.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("NOTHING LINKED YET", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Type [[ in a note to link it to another one",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Leaves the Column early, so the canvas and gesture handlers are never set up for
                // an empty graph.
                return@Column
            }

            val edgeColour = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.28f)
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTransformGestures { _, drag, gestureZoom, _ ->
                            pan += drag
                            // Zoom is clamped to the range 0.4 to 3, whatever the pinch.
                            zoom = (zoom * gestureZoom).coerceIn(0.4f, 3f)
                        }
                    }
                    .pointerInput(nodes, pan, zoom) {
                        detectTapGestures { offset ->
                            val centre = Offset(size.width / 2f, size.height / 2f) + pan
                            // Hit test in screen space, with the reach scaled by zoom.
                            val hit = nodes.minByOrNull { ((centre + it.position * zoom) - offset).getDistance() }
                            // The nearest dot counts as hit only within 34 px × zoom, so the reach
                            // is 68 px at zoom 2.
                            if (hit != null && ((centre + hit.position * zoom) - offset).getDistance() <= 34f * zoom) {
                                haptics.press()
                                onOpenNote(hit.note.id)
                            }
                        }
                    },
            ) {
                Canvas(Modifier.fillMaxSize().parallax(1f)) {
                    // Reading the state here invalidates only the draw phase, so each simulation
                    // step redraws without recomposing.
                    @Suppress("UNUSED_EXPRESSION") frame // reading it subscribes to the per-frame bump
                    val centre = Offset(size.width / 2f, size.height / 2f) + pan
                    val byId = nodes.associateBy { it.note.id }

                    for ((a, b) in edges) {
                        val na = byId[a] ?: continue
                        val nb = byId[b] ?: continue
                        drawLine(
                            color = edgeColour,
                            start = centre + na.position * zoom,
                            end = centre + nb.position * zoom,
                            strokeWidth = 1.2f * zoom,
                        )
                    }

                    for (node in nodes) {
                        // A dot of degree 1 has radius 9.6. The 20 px cap is reached at degree 5,
                        // since 5·2.6 + 7 = 20, and the result then scales with zoom.
                        val r = (node.degree * 2.6f + 7f)
                            .coerceAtMost(20f) * zoom
                        val at = centre + node.position * zoom
                        // mod keeps the index non-negative, and the same note always gets the same
                        // colour.
                        val colour = ORB_COLOURS[node.note.id.toInt().mod(ORB_COLOURS.size)]
                        drawCircle(colour, radius = r, center = at)
                        // Labels are left out at zoom 0.7 and below.
                        if (zoom > 0.7f) drawNodeLabel(measurer, node.note.title, at, r)
                    }
                }
                // One invisible spot over each dot, named by its note for screen readers. It takes
                // no input, so a tap on it reaches the hit test above.
                for (node in nodes) {
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .offset {
                                @Suppress("UNUSED_EXPRESSION") frame // re-places the spot as the layout settles
                                // The spot is aligned to the Box centre, so the offset only needs
                                // pan and the scaled position to sit on the same point as the
                                // drawn dot.
                                val at = pan + node.position * zoom
                                IntOffset(at.x.roundToInt(), at.y.roundToInt())
                            }
                            .size(16.dp)
                            .semantics { contentDescription = node.note.title.ifBlank { "Untitled" } },
                    )
                }
            }
        }
    }
}

/**
 * A linked note on the canvas. [degree] counts its link ends; [position] (relative to the canvas
 * centre, before zoom) and [velocity] change while the layout settles.
 */
private class Node(
    val note: Note,
    var position: Offset,
    val degree: Int,
) {
    /**
     * Every new Node starts at rest, so a rebuilt graph does not inherit momentum.
     */
    var velocity: Offset = Offset.Zero
}

private fun DrawScope.drawNodeLabel(measurer: TextMeasurer, title: String, centre: Offset, radius: Float) {
    // The label is cut to 22 characters, and blank titles read "Untitled", matching the
    // screen-reader name.
    val text = title.ifBlank { "Untitled" }.take(22)
    val laid = measurer.measure(
        AnnotatedString(text),
        TextStyle(color = Color.White.copy(alpha = 0.82f), fontSize = 10.sp),
    )
    // The text is centred under the dot, with its top 4 px below the dot's edge.
    drawText(laid, topLeft = Offset(centre.x - laid.size.width / 2f, centre.y + radius + 4f))
}
