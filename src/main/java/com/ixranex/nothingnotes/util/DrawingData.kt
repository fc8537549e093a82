package com.ixranex.nothingnotes.util

import kotlin.math.roundToInt

/**
 * Marks the packed format; decodeDrawing sends anything without this prefix to the legacy text
 * parser.
 */
private const val BINARY_PREFIX = "B1:"
/**
 * Largest 16-bit value: the coordinate scale and the per-stroke point cap. Example: x = 0.5 stores
 * 32768 and reads back as about 0.50001.
 */
private const val SCALE = 65535

/** ARGB colours available for drawing strokes. */
val drawingPalette: List<Int> = listOf(
    -1695962, -47289, -39353, -31417, -23737, -15801, -8121, -185, -2031801,
    -3997881, -6029497, -7995577, -10027193, -12058809, -12058778, -12058747,
    -12058717, -12058686, -12058656, -12058625, -12066561, -12074241,
    -12082177, -12089857, -12097793, -12105729, -10074113, -8042497,
    -6076417, -4044801, -2078721, -47105, -47136, -47166, -47197, -47227,
    -47258, -5036757, -5019099, -5003227, -11357403, -14306436, -14314573,
    -14335821, -8772173, -5036640, -5036711, -3569058, -1522789, -1, -4604732,
    -9538432, -15724526,
)

/**
 * A drawing is a list of strokes; each stroke is a list of page-relative points. Stored compactly
 * as base-64 in a single `B1:`-prefixed string: per stroke a 1-byte tool code + 4-byte ARGB
 * colour + 2-byte point count, then per point two 16-bit fixed coords (clamped to 0..1 and
 * scaled by 65535). Only strokes with more than one point are kept; if none are, the result is "".
 */
fun encodeDrawing(strokes: List<DrawingStroke>): String {
    if (strokes.isEmpty()) return ""
    // Single-point strokes are dropped, as both decoders also drop them.
    val kept = strokes.filter { it.points.size > 1 }
    if (kept.isEmpty()) return ""
    // 7 header bytes plus 4 per point, so a 3-point stroke takes 19 bytes. This counts every
    // point, before the cap below.
    val buf = ByteArray(kept.sumOf { 7 + it.points.size * 4 })
    var i = 0
    // Writes the low 16 bits of v, high byte first.
    fun put(v: Int) { buf[i++] = (v ushr 8).toByte(); buf[i++] = v.toByte() }
    for (stroke in kept) {
        // The count field is 16 bits, so at most 65535 points per stroke are written.
        val pts = stroke.points.take(SCALE)
        buf[i++] = stroke.tool.code.code.toByte()
        val c = stroke.colour
        buf[i++] = (c ushr 24).toByte(); buf[i++] = (c ushr 16).toByte()
        buf[i++] = (c ushr 8).toByte(); buf[i++] = c.toByte()
        put(pts.size)
        for (p in pts) {
            // Clamping keeps the scaled value within 0..65535, so it fits two bytes.
            put((p.x.coerceIn(0f, 1f) * SCALE).roundToInt())
            put((p.y.coerceIn(0f, 1f) * SCALE).roundToInt())
        }
    }
    // Only the first i bytes are encoded, so unused capacity from capped strokes is left out.
    return BINARY_PREFIX + Base64Text.encode(buf, i)
}

/** Decodes either the binary format or the legacy `T:x,y;x,y` text format. */
fun decodeDrawing(data: String): List<DrawingStroke> {
    if (data.isBlank()) return emptyList()
    return if (data.startsWith(BINARY_PREFIX)) decodePacked(data.substring(BINARY_PREFIX.length)) else decodeText(data)
}

private fun decodePacked(body: String): List<DrawingStroke> {
    // Undecodable base-64 yields no strokes rather than an error.
    val bytes = Base64Text.decode(body) ?: return emptyList()
    val result = mutableListOf<DrawingStroke>()
    var i = 0
    fun take(): Int { val v = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF); i += 2; return v }
    // A header needs 7 bytes; fewer leftover bytes are ignored.
    while (i + 7 <= bytes.size) {
        // Unknown tool codes fall back to HIGHLIGHTER.
        val tool = DrawingTool.fromCode(bytes[i++].toInt().toChar())
        val colour = ((bytes[i].toInt() and 0xFF) shl 24) or ((bytes[i + 1].toInt() and 0xFF) shl 16) or
            ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
        i += 4
        val count = take()
        // A stroke whose points run past the end stops decoding; strokes already read are kept.
        if (i + count * 4 > bytes.size) break
        val points = ArrayList<DrawingPoint>(count)
        // Arguments are evaluated left to right, so x is read before y, matching the write order.
        repeat(count) { points.add(DrawingPoint(take() / SCALE.toFloat(), take() / SCALE.toFloat())) }
        if (points.size > 1) result.add(DrawingStroke(points, tool, colour))
    }
    return result
}

private fun decodeText(data: String): List<DrawingStroke> = data.split("|").mapNotNull { stroke ->
    val sep = stroke.indexOf(':')
    val tool: DrawingTool
    val colour: Int
    val body: String
    when (sep) {
        // Separator at 1 means a tool code only ("P:..."). At 7 it is tool plus six hex RGB digits
        // forced opaque, e.g. "PFF0000:" gives 0xFFFF0000. Bad hex gives colour 0.
        1, 7 -> {
            tool = DrawingTool.fromCode(stroke[0]); body = stroke.substring(sep + 1)
            colour = if (sep == 7) stroke.substring(1, 7).toIntOrNull(16)?.let { it or 0xFF000000.toInt() } ?: 0 else 0
        }
        else -> { tool = DrawingTool.HIGHLIGHTER; body = stroke; colour = 0 }
    }
    // Malformed pairs are skipped, not fatal.
    val points = body.split(";").mapNotNull { pair ->
        val parts = pair.split(",")
        if (parts.size != 2) return@mapNotNull null
        val x = parts[0].toFloatOrNull() ?: return@mapNotNull null
        val y = parts[1].toFloatOrNull() ?: return@mapNotNull null
        DrawingPoint(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
    }
    // Strokes left with fewer than two points are discarded.
    if (points.size > 1) DrawingStroke(points, tool, colour) else null
}
