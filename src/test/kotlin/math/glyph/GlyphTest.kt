/*
 * Tests DelimiterBuilder and MathValues. On the DelimiterBuilder side it covers how delimiters
 * grow through size levels and then by scaling, and how bars are drawn as one or two strokes. It
 * also checks the geometry that computeDelimiterShape returns, and glyph boxes whose height
 * matches their ink in five font faces. On the MathValues side it covers parsing of lengths and
 * colours. Pixel checks render boxes at an offset and scan rows or columns for ink.
 */
package math.glyph

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import app.layout.highlight.LayoutBox
import density
import inked
import math.style.TextStyle
import measurer
import render
import spec
import style
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GlyphTest {
    private fun delimiter(text: String, target: Float, s: TextStyle = style()) =
        DelimiterBuilder.layoutDelimiter(text, s, measurer, target, density)

    @Test
    fun `delimiters take the first size level that is tall enough, then scale the last one up`() {
        val targets = listOf(0f, 30f, 45f, 55f)
        val heights = targets.map { delimiter("(", it).height }
        // Heights rise strictly with the target, and each height meets its target.
        assertTrue(heights.zipWithNext().all { (a, b) -> b > a }, "$heights")
        targets.zip(heights).forEach { (target, height) -> assertTrue(height >= target) }
        // a level that is tall enough is taken as it is, not scaled to the target
        assertEquals(heights[1], delimiter("(", heights[1] - 4f).height)
        // Past the largest level the glyph is scaled to the target, within 3 percent.
        assertEquals(150f, delimiter("(", 150f).height, 150f * 0.03f)
        // Empty text gives a zero-width box.
        assertEquals(0f, delimiter("", 50f).width)
    }

    @Test
    fun `vertical bars are drawn as one or two strokes of the requested height`() {
        val single = delimiter("|", 50f)
        assertEquals(50f, single.height)
        // A single bar is exactly the requested height, with its baseline at the middle.
        assertEquals(25f, single.depth)
        val double = delimiter("\u2016", 50f, style(40.sp))
        val pixels = render(double, 2f, 2f)
        // The double bar is rendered at 2× offset, and pixel row 26 is scanned across. Each
        // blank-to-ink step starts a stroke, and there must be exactly two.
        val strokes = (0 until pixels.width).map { pixels.inked(it, 26, it + 1, 27) }
        assertEquals(2, strokes.zipWithNext().count { (a, b) -> !a && b }, "$strokes")
        // With a target of 0, the bar is as tall as the plain glyph.
        assertEquals(lay("|").height, delimiter("|", 0f).height)
    }

    /**
     * This local lay measures the glyph with the default font's bytes, in place of the shared
     * helper.
     */
    private fun lay(text: String) = DelimiterBuilder.layoutGlyph(text, style(), measurer, style().font!!.bytes0, density)

    @Test
    fun `bar shapes centre their strokes and only one or two strokes exist`() {
        val shape = DelimiterBuilder.computeDelimiterShape(2, 5f, 10f, 20f, 0.8f)
        assertEquals(5f, shape.width)
        // The two stroke offsets mirror each other within the 5 px width: 0.55 and 5 − 0.55.
        assertEquals(0.55f, shape.offsets[0], 0.001f)
        assertEquals(4.45f, shape.offsets[1], 0.001f)
        // A lone stroke at zero width sits at half of 0.8, and its height is 0.8.
        assertEquals(listOf(0.4f), DelimiterBuilder.computeDelimiterShape(1, 0f, 0f, 20f, 0.8f).offsets)
        assertEquals(0.8f, DelimiterBuilder.computeDelimiterShape(1, 0f, 0f, 20f, 0.8f).height)
        // A stroke count other than 1 or 2 is rejected.
        assertFailsWith<IllegalArgumentException> { DelimiterBuilder.computeDelimiterShape(3, 5f, 10f, 20f, 0.8f) }
    }

    /** The first and last pixel rows with ink, and past it, of a box drawn at y 4. */
    private fun inkRows(box: LayoutBox): Pair<Int, Int> {
        val pixels = render(box, 0f, 4f)
        val rows = (0 until pixels.height).filter { pixels.inked(0, it, pixels.width, it + 1) }
        // Subtracting the 4 px draw offset makes the rows relative to the box top. The second
        // value is one past the last inked row.
        return rows.first() - 4 to rows.last() + 1 - 4
    }

    @Test
    fun `a glyph box is as tall as its ink and draws the ink where its box says, in every face`() {
        // at 300 px the fonts' leading puts firstBaseline 13 px below the painted baseline
        val big = style(300.sp)
        // Each face is paired with its own font bytes.
        val faces = listOf(spec.font0 to spec.bytes0, spec.font1 to spec.bytes1, spec.font2 to spec.bytes2,
            spec.font3 to spec.bytes3, spec.font4 to spec.bytes4)
        for ((font, bytes) in faces) {
            val box = DelimiterBuilder.layoutGlyph("[", big.copy(defaultFont = font), measurer, bytes, density)
            val (top, bottom) = inkRows(box)
            // The ink must stay within the box (1 px of slack) and cover at least 97 percent of
            // its height.
            assertTrue(top >= -1 && bottom <= box.height + 1f, "$font: ink $top..$bottom")
            assertTrue(bottom - top >= box.height * 0.97f, "$font: ink $top..$bottom")
        }
        val line = DelimiterBuilder.layoutGlyph("(", big, measurer, null, density)
        // Measured from the font bytes, the box is shorter than the line box measured without
        // them.
        assertTrue(DelimiterBuilder.layoutGlyph("(", big, measurer, spec.bytes0, density).height < line.height)
        // text measured without bytes sits on the box's baseline too
        val x = DelimiterBuilder.layoutGlyph("x", big, measurer, null, density)
        // The bottom of the ink of "x" lies within 1 px of the depth.
        assertEquals(x.depth, inkRows(x).second.toFloat(), 1f)
    }

    @Test
    fun `lengths are read in px, pt, em, ex, dp and sp`() {
        val s = style()
        val twice = Density(2f)
        // A px value, or a bare number, is read unchanged.
        assertEquals(2f, MathValues.parseLength("2px", s, twice))
        assertEquals(2.5f, MathValues.parseLength(" 2.5 ", s, twice))
        // With density 2, an em is 40 px here (60 / 1.5), and an ex is 0.431 of that.
        assertEquals(60f, MathValues.parseLength("1.5em", s, twice), 0.001f)
        assertEquals(40f * 0.431f, MathValues.parseLength("1ex", s, twice), 0.001f)
        // dp and sp are both multiplied by the density.
        assertEquals(8f, MathValues.parseLength("4dp", s, twice))
        assertEquals(4f, MathValues.parseLength("2sp", s, twice))
        // Points are converted as 2 × density × 160 / 72.
        assertEquals(2f * 2f * 160f / 72f, MathValues.parseLength("2pt", s, twice), 0.001f)
        // Text that cannot be parsed, or an unknown unit, yields NaN rather than an exception.
        assertTrue(MathValues.parseLength("wide", s, twice).isNaN())
        assertTrue(MathValues.parseLength("2 furlongs", s, twice).isNaN())
    }

    @Test
    fun `colours are read from short, long and alpha hex and from names`() {
        // Three-digit hex expands each digit to two.
        assertEquals(Color.Red, MathValues.parseColorValue("#f00"))
        assertEquals(Color(0xFF00FF00), MathValues.parseColorValue("#00FF00"))
        // Eight-digit hex is read with alpha first.
        assertEquals(Color(0x800000FF), MathValues.parseColorValue("#800000ff"))
        // Names are trimmed and matched regardless of case.
        assertEquals(Color.Blue, MathValues.parseColorValue(" Blue "))
        // The wrong digit count, non-hex digits and unknown names all give null.
        assertNull(MathValues.parseColorValue("#12"))
        assertNull(MathValues.parseColorValue("#ggg"))
        assertNull(MathValues.parseColorValue("bluish"))
    }
}
