/*
 * Lays out each wrapper and enclosure node around the same content, then checks box sizes against
 * that content and the colours of chosen pixels after rendering. Enclose padding and stroke colour
 * are checked one attribute at a time.
 */
package app.layout

import androidx.compose.ui.graphics.Color
import app.layout.highlight.LayoutBox
import inked
import lay
import math.node.MathNode
import math.node.MathNode.Enclose.Notation
import render
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MathLayoutEngineTest {
    private val child = MathNode.Style(listOf(text("ab")))
    /**
     * Laid out at the default size 20; most expected sizes below are measured from this box.
     */
    private val inner = lay(child)

    private fun enclose(notations: List<Notation>, vararg attributes: Pair<String, String>): LayoutBox =
        lay(MathNode.Enclose(listOf(child), notations, mapOf(*attributes)))

    @Test
    fun `frames, enclosures, pass-throughs, decorations, phantoms, slots, highlights and groups`() {
        val frame = lay(MathNode.Fraction(listOf(child)))
        assertEquals(inner.width + 6f, frame.width, 0.01f)
        assertEquals(inner.depth + 3f, frame.depth, 0.01f)
        // strokes centred on the edge: drawn from x = 2.5 they fill pixel column 2
        assertTrue(render(frame, 2.5f, 2.5f).inked(2, frame.height.toInt() / 2, 3, frame.height.toInt() / 2 + 1))

        val boxed = enclose(listOf(Notation.Box), "mathcolor" to "#ff0000")
        // The stroke pixel at column 2 must be exactly red.
        assertEquals(Color.Red, render(boxed, 2.5f, 2.5f)[2, boxed.height.toInt() / 2])

        val passed = lay(MathNode.Style(listOf(text("ab"))))
        assertTrue(render(passed).inked(0, 0, passed.width.toInt(), passed.height.toInt()))

        // One box for each Position. Top is inner.height − inner.depth high with no depth, Bottom
        // is 0.2 high, and Center is as high as inner.depth.
        val decorations = MathNode.Decoration.Position.entries.associateWith { lay(MathNode.Decoration(listOf(child), it)) }
        assertEquals(inner.height - inner.depth, decorations.getValue(MathNode.Decoration.Position.Top).height, 0.01f)
        assertEquals(0.2f, decorations.getValue(MathNode.Decoration.Position.Bottom).height, 0.01f)
        assertEquals(inner.depth, decorations.getValue(MathNode.Decoration.Position.Center).height, 0.01f)
        assertEquals(0f, decorations.getValue(MathNode.Decoration.Position.Top).depth)

        val phantom = lay(MathNode.Phantom(listOf(text("ab"))))
        // A phantom keeps height and depth but has no width. A glyph keeps width with a 0.2
        // height. The hidden helper combines these two.
        assertEquals(Triple(0f, inner.height, inner.depth), Triple(phantom.width, phantom.height, phantom.depth))
        val glyph = lay(MathNode.Glyph(listOf(text("ab"))))
        assertEquals(inner.width to 0f, glyph.width to glyph.depth)
        assertEquals(0.2f, glyph.height, 0.001f)

        val highlight = lay(MathNode.Highlight(listOf(child), "#00ff00", "nonsense"))
        val lit = render(highlight, 2.5f, 2.5f)
        // The fill shows 4 px down at mid-width, and the unreadable foreground still leaves a
        // black pixel at column 2.
        assertEquals(Color.Green, lit[highlight.width.toInt() / 2, 4])
        assertEquals(Color.Black, lit[2, highlight.height.toInt() / 2])

        val group = lay(MathNode.Group(listOf(child)))
        assertEquals(inner.height + 2f, group.height, 0.01f)
        val underline = render(group).let { px -> (0 until px.height).map { px[group.width.toInt() / 2, it] } }
        // Finds the underline by scanning the middle column for a pixel whose blue exceeds its red
        // by more than 0.3. An empty group with text is sized like the text plus 2.
        assertTrue(underline.any { it.blue > it.red + 0.3f })
        val textGroup = lay(MathNode.Group(emptyList(), "ab"))
        assertEquals(lay(text("ab")).height + 2f, textGroup.height, 0.01f)
    }

    @Test
    fun `enclose padding is explicit, else 0 15 em with a frame or background, else the border width`() {
        // At 20 px, 0.15 em is 3 per side, so +6. Explicit 5px gives +10, and −1px gives the same
        // +6 as the default. Without a frame or background: 2px border gives +4, and both 0px and
        // no border give +2.
        assertEquals(inner.width + 10f, enclose(listOf(Notation.Box), "padding" to "5px").width, 0.01f)
        assertEquals(inner.width + 6f, enclose(listOf(Notation.Box), "padding" to "-1px").width, 0.01f)
        assertEquals(inner.width + 6f, enclose(listOf(Notation.HorizontalStrike), "mathbackground" to "blue").width, 0.01f)
        assertEquals(inner.width + 4f, enclose(listOf(Notation.HorizontalStrike), "border" to "2px dashed").width, 0.01f)
        assertEquals(inner.width + 2f, enclose(listOf(Notation.HorizontalStrike), "border" to "0px").width, 0.01f)
        assertEquals(inner.width + 2f, enclose(listOf(Notation.VerticalStrike)).width, 0.01f)
    }

    @Test
    fun `enclose strokes take mathcolor, black when it is unreadable, else the style colour`() {
        // Reads column 0 at mid-height, where the left stroke lies when the box is drawn at the
        // origin.
        fun leftEdge(vararg attributes: Pair<String, String>) =
            enclose(listOf(Notation.Left), *attributes).let { render(it)[0, it.height.toInt() / 2] }
        assertEquals(Color.Black, leftEdge("mathcolor" to "not a colour"))
        // With no mathcolor, the stroke takes buildStyle's light Resolved colour.
        assertEquals(style().color, leftEdge())
        assertEquals(Color.Blue, leftEdge("mathcolor" to "blue"))
        // An unreadable mathbackground fills the centre black.
        val filled = enclose(listOf(Notation.Box), "mathbackground" to "???")
        assertEquals(Color.Black, render(filled)[filled.width.toInt() / 2, filled.height.toInt() / 2])
    }
}
