package com.ixranex.nothingnotes.ui.components

import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ShaderBrush
import com.ixranex.nothingnotes.util.safeTilt
import com.ixranex.nothingnotes.util.LocalReduceMotion
import com.ixranex.nothingnotes.util.LocalTilt

/** Brightest grey the smoke reaches, as a fraction of white. */
private const val SMOKE_LEVEL = 0.41960785f

/**
 * Uniform names here must match the setFloatUniform calls below; setting a name the shader does
 * not declare makes that call throw. time runs from 0 to 2π, and the two drifts turn once and
 * twice with it, so the frame at 2π equals the frame at 0 and the wrap leaves no seam.
 */
private const val SMOKE_SHADER = """
uniform float2 resolution;
uniform float time;
uniform float2 tilt;
uniform float level;

float hash(float2 p) {
    return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453);
}

float noise(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    // Quintic, not cubic. The cubic fade has a discontinuous second derivative
    // at every cell edge, and warping the domain as hard as this does turns
    // those edges into visible creases running along the lattice.
    float2 u = f * f * f * (f * (f * 6.0 - 15.0) + 10.0);
    return mix(
        mix(hash(i), hash(i + float2(1.0, 0.0)), u.x),
        mix(hash(i + float2(0.0, 1.0)), hash(i + float2(1.0, 1.0)), u.x),
        u.y
    );
}

// Every octave turned, and turned by an angle that is not a fraction of a right
// angle.
//
// Value noise sits on a square grid. Stack octaves that all share that grid and
// the squares survive every octave, which is where the blocks came from — warp
// the field hard enough and the lattice stops hiding. Rotating each octave means
// no two of them agree on which way "square" points, and the grid disappears.
const float2x2 TURN = float2x2(0.8018, 0.5977, -0.5977, 0.8018);

float fbm(float2 p) {
    float v = 0.0;
    float a = 0.5;
    for (int i = 0; i < 5; i++) {
        v += a * noise(p);
        p = TURN * p * 2.02 + float2(1.7, 9.2);
        a *= 0.5;
    }
    return v;
}

half4 main(float2 coord) {
    // Scaled by height, so the smoke is the same size on any screen.
    float2 uv = coord / resolution.y * 1.25;

    // Every drift is around a circle rather than along a line. A line never
    // returns to where it started, so when the clock wraps the whole field
    // jumps — on an otherwise still page that jump is the only thing you see.
    float2 driftA = float2(cos(time), sin(time)) * 0.30;
    float2 driftB = float2(cos(time * 2.0 + 1.7), sin(time * 2.0 + 1.7)) * 0.18;
    float2 lean = tilt * 0.05;

    // Domain warping, twice. One pass would give clouds; the second folds them
    // into the drawn out streaks that read as smoke.
    float2 q = float2(
        fbm(uv + driftA - lean),
        fbm(uv + float2(5.2, 1.3) + driftA.yx - lean)
    );
    float2 r = float2(
        fbm(uv + 2.4 * q + driftB),
        fbm(uv + 2.4 * q + float2(8.3, 2.8) - driftB)
    );
    float d = fbm(uv * 1.15 + 2.8 * r);

    // Most of the page is clear. Smoke is a few shapes with a lot of nothing
    // between them; a field that covers everything is fog, and fog just looks
    // like the black has been turned up.
    //
    float smoke = smoothstep(0.36, 0.82, d);
    // The folds inside a wisp, where it doubles over on itself.
    smoke = smoke * (0.72 + 0.42 * fbm(uv * 2.2 + 3.0 * r));

    float grey = smoke * level;

    // Dither: under half a colour step. Without it a ramp this shallow across a
    // whole screen quantises into visible bands, which read as a fault.
    grey += (hash(coord) - 0.5) * (1.0 / 255.0);

    grey = clamp(grey, 0.0, 1.0);
    return half4(grey, grey, grey, 1.0);
}
"""

/**
 * Draws drifting grey smoke behind the content through an AGSL shader.
 *
 * The effect is five octaves of value noise warped through itself twice, then
 * cut so that most of the frame stays clear. One pass of domain warping gives
 * clouds; a second, fed into the coordinates of the first, turns the same noise
 * into streaks.
 *
 * AGSL needs API 33. Below that, or if the shader fails to build, the modifier
 * is returned unchanged.
 */
@Composable
fun Modifier.smokeBackground(): Modifier {
    val reduceMotion = LocalReduceMotion.current
    val rawTilt by LocalTilt.current

    val tilt = rawTilt.safeTilt

    // Built once and kept for the life of this call site. Every frame reuses the same instance and
    // only updates its uniforms. A failed build stays null and is never retried.
    val shader = remember {
        // RuntimeShader only exists from API 33, so it must not be touched below this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                RuntimeShader(SMOKE_SHADER)
            } catch (e: Throwable) {
                // Never let the backdrop take the page with it.
                Log.e("SmokeBackground", "shader failed", e)
                null
            }
        } else {
            null
        }
    }

    // Two minutes for a full turn.
    val time by rememberInfiniteTransition(label = "smoke").animateFloat(
        initialValue = 0f,
        targetValue = 6.2831855f,
        animationSpec = infiniteRepeatable(tween(120_000, easing = LinearEasing)),
        label = "smokeTime",
    )

    if (shader == null) {
        return this
    } else {
        // time is read inside the draw lambda, so each animation frame only redraws. reduceMotion
        // and tilt are read during composition, so they take effect through recomposition.
        return this.drawBehind {
            // These are pixels, the same space as coord. The shader divides by the height, so on a
            // view 2400 px tall uv.y spans 0 to 1.25.
            shader.setFloatUniform("resolution", size.width, size.height)
            // Reduce motion holds the smoke still rather than removing it.
            shader.setFloatUniform("time", if (reduceMotion) 0f else time)
            shader.setFloatUniform("tilt", tilt.x, tilt.y)
            shader.setFloatUniform("level", SMOKE_LEVEL)
            // The brush draws with whatever values the shader holds at this moment, so every
            // uniform is set before this call.
            drawRect(brush = ShaderBrush(shader))
        }
    }
}
