/*
 * Shows an animated launch screen: a rounded tile holding a 3x3 dot grid, a title and a tagline,
 * drawn over pulsing rings and an orbiting dot, and calls onContinue once its entrance sequence
 * ends. SplashScreen owns all the animation state: a nine-entry progress list, Animatables for
 * title alpha, logo scale and lift, and two endless loops, pulse and drift. One LaunchedEffect
 * starts the scale and lift springs, then awaits three dot waves in turn, fades the text in and
 * hands control on. The drawing composables only read these values, and animateDotWave is the only
 * writer of the progress list.
 */
package com.ixranex.nothingnotes.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(onContinue: () -> Unit) {
    // One entry per grid dot in row-major order (index = row * 3 + col), where 0 draws nothing and
    // 1 draws the full radius; DotLogo reads indices 0 to 8, so the list must hold exactly nine.
    val dotProgress = remember { mutableStateListOf<Float>().apply { repeat(9) { add(0f) } } }
    val titleAlpha = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.82f) }
    // Pixel offset for translationY: the column starts 18 px low and springs back to rest at 0.
    val logoLift = remember { Animatable(18f) }
    val transition = rememberInfiniteTransition(label = "splash-loop")
    // Swings 0.86 to 1.14 and back, taking 1150 ms each way; it scales the centre dot and the
    // inner ring, and AmbientRings inverts it for the outer ring.
    val pulse by transition.animateFloat(
        initialValue = 0.86f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1150, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    // Angle in degrees that jumps back to 0 after 360; linear easing keeps the orbiting dot at
    // constant speed, one lap per 2600 ms.
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "drift",
    )

    // Keyed on Unit, so the sequence runs once per entry into composition; leaving composition
    // cancels it before onContinue is reached.
    LaunchedEffect(Unit) {
        // The springs run in child coroutines so the dot waves below start at once instead of
        // waiting for them to settle.
        launch {
            logoScale.animateTo(
                1f,
                animationSpec = spring(
                    dampingRatio = 0.58f,
                    stiffness = 170f,
                ),
            )
        }
        launch {
            logoLift.animateTo(
                0f,
                animationSpec = spring(
                    dampingRatio = 0.72f,
                    stiffness = 160f,
                ),
            )
        }

        // Centre dot first, then the edge dots, then the corners.
        animateDotWave(dotProgress, indices = listOf(4), durationMillis = 300)
        // Each wave suspends until all of its dots finish, so the waves never overlap.
        animateDotWave(dotProgress, indices = listOf(1, 3, 5, 7), durationMillis = 300)
        animateDotWave(dotProgress, indices = listOf(0, 2, 6, 8), durationMillis = 300)

        // Roughly 900 ms of waves, then 200 + 260 + 500 ms, so onContinue fires about 1.86 s after
        // the effect starts.
        delay(200)
        titleAlpha.animateTo(1f, animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing))
        delay(500)
        onContinue()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        AmbientRings(
            pulse = pulse,
            drift = drift,
            accent = MaterialTheme.colorScheme.secondary,
            line = MaterialTheme.colorScheme.outline,
        )

        // The lift is read inside the graphicsLayer block, so its changes update the layer without
        // recomposing the column.
        Column(
            modifier = Modifier.graphicsLayer { translationY = logoLift.value },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SplashLogo(
                dotProgress = dotProgress,
                titleAlpha = titleAlpha.value,
                logoScale = logoScale.value,
                pulse = pulse,
            )
        }
    }
}

@Composable
private fun SplashLogo(
    dotProgress: List<Float>,
    titleAlpha: Float,
    logoScale: Float,
    pulse: Float,
) {
    // scale comes after size, so the layout stays 126 dp and only the drawing grows; the
    // underdamped spring (0.58) overshoots past 1 without pushing the text.
    Surface(
        modifier = Modifier
            .size(126.dp)
            .scale(logoScale),
        shape = RoundedCornerShape(34.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline.copy(alpha = 0.75f),
        ),
        shadowElevation = 18.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            DotLogo(
                progress = dotProgress,
                pulse = pulse,
                accent = MaterialTheme.colorScheme.secondary,
                dim = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    Spacer(modifier = Modifier.height(22.dp))
    // Both texts take titleAlpha as their colour alpha, so they fade in together.
    Text(
        text = "NOTHING NOTES",
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = titleAlpha),
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "LOCAL. PRIVATE. FAST.",
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = titleAlpha),
        style = MaterialTheme.typography.labelSmall,
    )
}

// Animates the given dots to full size in parallel, each one starting slightly after the previous.
private suspend fun animateDotWave(
    dotProgress: MutableList<Float>,
    indices: List<Int>,
    durationMillis: Int,
) {
    // Returns only after every launched dot has finished.
    coroutineScope {
        indices.forEachIndexed { orderIndex, dotIndex ->
            launch {
                // For four dots the starts are 0, 34, 68 and 102 ms and the durations 300, 266,
                // 232 and 198 ms, so all end at 300 ms; the 160 ms floor applies only from
                // orderIndex 5 onwards.
                delay(orderIndex * 34L)
                // A fresh Animatable per dot; the block runs each frame and copies the value into
                // the shared list, which redraws DotLogo.
                Animatable(0f).animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = (durationMillis - orderIndex * 34).coerceAtLeast(160),
                        easing = FastOutSlowInEasing,
                    ),
                ) {
                    dotProgress[dotIndex] = value
                }
            }
        }
    }
}

@Composable
private fun AmbientRings(
    pulse: Float,
    drift: Float,
    accent: Color,
    line: Color,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val center = this.center
        // The rings breathe in opposite directions: at pulse 1.14 the radii are 82.08 dp and
        // 113.52 dp, and at 0.86 they are 61.92 dp and 151.08 dp.
        val slow = 72.dp.toPx() * pulse
        val wide = 132.dp.toPx() * (2f - pulse)
        drawCircle(
            color = accent.copy(alpha = 0.055f),
            radius = slow,
            center = center,
        )
        drawCircle(
            color = line.copy(alpha = 0.22f),
            radius = wide,
            center = center,
        )
        // The dot follows an ellipse 90 dp wide by 22 dp tall; at a drift of 90 degrees it sits 22
        // dp below the centre, because y grows downward.
        val angle = Math.toRadians(drift.toDouble()).toFloat()
        val dotCenter = Offset(
            x = center.x + cos(angle) * 90.dp.toPx(),
            y = center.y + sin(angle) * 22.dp.toPx(),
        )
        drawCircle(
            color = accent.copy(alpha = 0.24f),
            radius = 3.5.dp.toPx(),
            center = dotCenter,
        )
    }
}

@Composable
private fun DotLogo(
    progress: List<Float>,
    pulse: Float,
    accent: Color,
    dim: Color,
) {
    // The drawing area is 68 dp after padding; the dot centres sit at radius + 0, 24 or 48 dp, so
    // the outer dot edges reach 58.4 dp.
    Canvas(modifier = Modifier
        .size(76.dp)
        .padding(4.dp)) {
        val radius = 5.2.dp.toPx()
        val gap = 24.dp.toPx()
        for (row in 0..2) {
            for (col in 0..2) {
                val index = row * 3 + col
                val isCentre = index == 4
                val animated = progress[index]
                val color = if (isCentre) accent else dim
                // Only the centre dot pulses; at full progress and a pulse of 1.14 its radius is
                // about 5.93 dp, while its centre stays fixed.
                val scale = if (isCentre) pulse else 1f
                drawCircle(
                    color = color,
                    radius = radius * animated * scale,
                    center = Offset(
                        x = col * gap + radius,
                        y = row * gap + radius,
                    ),
                )
            }
        }
    }
}
