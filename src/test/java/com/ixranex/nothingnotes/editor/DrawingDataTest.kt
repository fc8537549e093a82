/*
 * Checks that decodeDrawing reads back what encodeDrawing writes, and what encoding clamps or
 * drops. Points are page-relative, from 0 to 1. assertSame compares each stroke's tool and colour,
 * and each point to within 1e-4, because the encoding need not keep floats bit for bit. Strokes in
 * the older text form must still decode.
 */
package com.ixranex.nothingnotes.editor

import com.ixranex.nothingnotes.util.DrawingPoint
import com.ixranex.nothingnotes.util.DrawingStroke
import com.ixranex.nothingnotes.util.DrawingTool
import com.ixranex.nothingnotes.util.decodeDrawing
import com.ixranex.nothingnotes.util.encodeDrawing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Strokes go to Note.drawingData through encodeDrawing and come back through decodeDrawing. */
class DrawingDataTest {

    /**
     * A local helper, not JUnit's assertSame: it checks stroke count, tool, colour, point count
     * and point values in order.
     */
    private fun assertSame(expected: List<DrawingStroke>, actual: List<DrawingStroke>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) ->
            assertEquals(e.tool, a.tool)
            assertEquals(e.colour, a.colour)
            assertEquals(e.points.size, a.points.size)
            e.points.zip(a.points).forEach { (p, q) ->
                assertEquals(p.x, q.x, 1e-4f)
                assertEquals(p.y, q.y, 1e-4f)
            }
        }
    }

    @Test
    fun strokesRoundTrip() {
        val strokes = listOf(
            DrawingStroke(listOf(DrawingPoint(0f, 0f), DrawingPoint(0.5f, 0.25f), DrawingPoint(1f, 1f)), DrawingTool.PEN, 0xFF112233.toInt()),
            DrawingStroke(listOf(DrawingPoint(0.1f, 0.9f), DrawingPoint(0.2f, 0.8f)), DrawingTool.HIGHLIGHTER, 0),
            DrawingStroke(listOf(DrawingPoint(0.3f, 0.3f), DrawingPoint(0.31f, 0.33f)), DrawingTool.PENCIL, -1),
        )
        val data = encodeDrawing(strokes)
        // Current data starts with B1:, while the older text form below has no such prefix.
        assertTrue(data.startsWith("B1:"))
        assertSame(strokes, decodeDrawing(data))
    }

    @Test
    fun pointsOffThePageAreClampedAndDotsDropped() {
        val strokes = listOf(
            DrawingStroke(listOf(DrawingPoint(1.5f, -0.2f), DrawingPoint(0.5f, 0.5f)), DrawingTool.PEN),
            DrawingStroke(listOf(DrawingPoint(0.4f, 0.4f)), DrawingTool.PEN),
        )
        // The point (1.5, -0.2) is clamped to (1, 0), and the one-point stroke is dropped.
        assertSame(
            listOf(DrawingStroke(listOf(DrawingPoint(1f, 0f), DrawingPoint(0.5f, 0.5f)), DrawingTool.PEN)),
            decodeDrawing(encodeDrawing(strokes)),
        )
        // A drawing made only of single-point strokes encodes to an empty string, which decodes to
        // no strokes.
        assertEquals("", encodeDrawing(listOf(DrawingStroke(listOf(DrawingPoint(0.4f, 0.4f))))))
        assertEquals(emptyList<DrawingStroke>(), decodeDrawing(""))
    }

    @Test
    fun olderTextDrawingsStillRead() {
        // In the older form strokes are split by |, points by ; and x from y by a comma. A leading
        // P with a hex colour reads as an opaque red pen, and the stroke with no prefix reads as a
        // highlighter with colour 0.
        assertSame(
            listOf(
                DrawingStroke(listOf(DrawingPoint(0.1f, 0.2f), DrawingPoint(0.3f, 0.4f)), DrawingTool.PEN, 0xFFFF0000.toInt()),
                DrawingStroke(listOf(DrawingPoint(0.5f, 0.5f), DrawingPoint(0.6f, 0.6f)), DrawingTool.HIGHLIGHTER, 0),
            ),
            decodeDrawing("PFF0000:0.1,0.2;0.3,0.4|0.5,0.5;0.6,0.6"),
        )
    }
}
