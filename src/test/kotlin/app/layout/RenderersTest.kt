/*
 * Lays out single constructs (radicals, fences, stacked rows, symbols, parenthesized text and
 * overlines) and compares their boxes with the boxes of their parts. For radicals and overlines it
 * also checks where ink falls in the rendered pixels. Invisible bodies leave only the construct's
 * own strokes to inspect.
 */
package app.layout

import androidx.compose.ui.unit.sp
import hidden
import inked
import lay
import math.node.MathNode
import math.style.TextMapper
import math.style.scaleFontSize
import render
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RenderersTest {

    @Test
    fun `a radical covers its radicand with a rule and an index raises it`() {
        // an invisible radicand leaves only the symbol and the rule to see
        val invisible = hidden("x")
        val big = style(40.sp)
        val plain = lay(MathNode.RadicalNode(invisible), big)
        val radicand = lay(invisible, big)
        assertTrue(plain.height >= radicand.height)
        assertTrue(plain.width > radicand.width)
        val pixels = render(plain)
        val w = plain.width.toInt()
        // the last pixel column holds only the rule, at the top of the symbol
        assertTrue(pixels.inked(w - 2, 0, w - 1, plain.height.toInt() / 2))
        // The lower half of that same column must be blank.
        assertFalse(pixels.inked(w - 2, plain.height.toInt() / 2, w - 1, plain.height.toInt()))

        // An index of four stacked rows is tall enough to make the radical grow upward.
        val tallIndex = MathNode.GroupNode(listOf(MathNode.Matrix(List(4) { listOf(text("$it")) }, "c")))
        val indexed = lay(MathNode.RadicalNode(invisible, tallIndex), big)
        // Adding the index must not change the width.
        assertEquals(plain.width, indexed.width, 0.01f)
        val lift = indexed.height - plain.height
        assertTrue(lift > 0f)
        // All the added height lies above the baseline, since the depth grows by the same lift.
        assertEquals(plain.depth + lift, indexed.depth, 0.01f)
    }

    @Test
    fun `a fence indents by one and a half em, with or without parentheses`() {
        val body = MathNode.GroupNode(listOf(text("ab")))
        val inner = lay(body)
        // The 30 px indent is one and a half em at the default 20 px size.
        assertEquals(30f + inner.width, lay(MathNode.FencedNode(body, isBare = true)).width, 0.01f)
        val parens = lay(MathNode.FencedNode(body, isBare = false))
        assertEquals(30f + lay(text("(")).width + inner.width + lay(text(")")).width, parens.width, 0.01f)
        // An empty bare fence has width 0, so the indent is added only around content.
        assertEquals(0f, lay(MathNode.FencedNode(MathNode.GroupNode(emptyList()), isBare = true)).width)
    }

    @Test
    fun `stacked rows are centred at 70 percent size with gaps of 0 15 em`() {
        val small = style().scaleFontSize(0.7f)
        val rows = listOf(listOf(text("a")), listOf(text("bbbb")), listOf(text("c")))
        val box = lay(MathNode.RowNode(rows))
        val heights = rows.sumOf { lay(it.single(), small).height.toDouble() }.toFloat()
        // Three rows have two gaps, each 0.15 of the 14 px em that the 0.7 scaling gives.
        assertEquals(heights + 2 * 14f * 0.15f, box.height, 0.01f)
        // The baseline sits at half the height.
        assertEquals(box.height / 2f, box.depth, 0.01f)
        // The width is that of the widest row, "bbbb", at the reduced size.
        assertEquals(lay(text("bbbb"), small).width, box.width, 0.01f)
    }

    @Test
    fun `symbols and parenthesized text pass through the style's text mapper`() {
        val upper = style().copy(textMapper = TextMapper { it.uppercase() })
        // The mapper is applied before measuring, so "q" takes the width of "Q". Without a mapper
        // the text is measured unchanged.
        assertEquals(lay(text("Q")).width, lay(MathNode.SymbolNode("q"), upper).width)
        assertEquals(lay(text("(Q)")).width, lay(MathNode.ParenthesizedNode("q"), upper).width)
        assertEquals(lay(text("(q)")).width, lay(MathNode.ParenthesizedNode("q")).width)
    }

    @Test
    fun `an overline keeps the body's size and strokes a line along its top`() {
        val invisible = hidden("mmmm")
        val body = lay(invisible)
        val box = lay(MathNode.OverlineNode(invisible))
        // The overline adds no width, height or depth to the body.
        assertEquals(Triple(body.width, body.height, body.depth), Triple(box.width, box.height, box.depth))
        val pixels = render(box)
        val middle = box.width.toInt() / 2
        // The middle columns need ink in the top 3 pixel rows and none below them.
        assertTrue(pixels.inked(middle - 1, 0, middle + 2, 3))
        assertFalse(pixels.inked(middle - 1, 3, middle + 2, box.height.toInt()))
    }
}
