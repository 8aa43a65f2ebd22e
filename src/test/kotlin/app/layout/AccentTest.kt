/*
 * Checks how big operators and accents are laid out: where limits go for each Stacking value, how
 * a display integral stretches to match its row neighbour, how a lapped limit widens the box, and
 * the exact results of place. Layouts are compared by width and height, and ink is checked on
 * rendered bitmaps.
 */
package app.layout

import androidx.compose.ui.unit.sp
import app.layout.highlight.HitTester
import app.layout.highlight.NodeDispatcher
import density
import lay
import math.glyph.GlyphTable
import math.node.MathNode
import math.node.MathNode.Accent.Stacking
import math.style.withFractionSize
import math.style.withStyleKind
import measurer
import render
import inked
import spec
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AccentTest {
    /**
     * DISPLAY has scale 1 and the default baseScale is 1, so the size stays 20 and only
     * displayStyle changes.
     */
    private val display = withStyleKind(style(), MathNode.StyleCommand.StyleKind.DISPLAY)

    private fun sum(stacking: Stacking, displayLimits: Boolean = false, lower: MathNode? = text("i")) =
        MathNode.Accent("sum", upper = text("n"), lower = lower, stacking = stacking, displayLimits = displayLimits)

    @Test
    fun `limits go beside the operator or above and below it`() {
        val beside = lay(sum(Stacking.ALWAYS), display)
        val around = lay(sum(Stacking.NEVER), display)
        val operator = lay(MathNode.Accent("sum", stacking = Stacking.NEVER), display)
        // With NEVER the box must be taller than the bare operator plus one limit at fraction size
        // (20 × 0.7 = 14). ALWAYS must give a wider and shorter box.
        assertTrue(around.height > operator.height + lay(text("n"), withFractionSize(display)).height)
        assertTrue(beside.width > around.width)
        assertTrue(beside.height < around.height)
    }

    @Test
    fun `AUTO stacks beside unless display limits are asked for in display style`() {
        fun size(box: app.layout.highlight.LayoutBox) = box.width to box.height
        // Sizes are compared as width and height pairs. In display style, displayLimits makes AUTO
        // match NEVER exactly. In text style, AUTO still matches ALWAYS.
        assertEquals(size(lay(sum(Stacking.NEVER), display)), size(lay(sum(Stacking.AUTO, displayLimits = true), display)))
        assertEquals(size(lay(sum(Stacking.ALWAYS), display)), size(lay(sum(Stacking.AUTO, displayLimits = false), display)))
        assertEquals(size(lay(sum(Stacking.ALWAYS), style())), size(lay(sum(Stacking.AUTO, displayLimits = true), style())))
    }

    @Test
    fun `a display integral stretches to what follows it in the row`() {
        // Takes the box that HitTester reports at x 1 and y row.depth as the integral; if nothing
        // is hit, the !! throws.
        fun integralHeight(next: MathNode): Float {
            val hits = HitTester()
            val nodes = listOf(MathNode.Accent("int"), next)
            val row = NodeDispatcher.layoutRow(nodes, display, measurer, density, hits)
            return hits.hitTest(1f, row.depth)!!.height
        }
        // Six one-cell rows make a neighbour much taller than one glyph.
        val tall = MathNode.Matrix(List(6) { listOf(text("$it")) }, "c")
        val tallHeight = lay(tall, display).height
        assertTrue(integralHeight(tall) >= tallHeight)
        assertTrue(integralHeight(tall) > integralHeight(text("x")))
        // before a short neighbour the display integral still grows by 1.5
        val glyph = GlyphTable.glyphFor("\u222B", 20f, spec.bytes2, 0f, 400)!!.height
        // The glyph is the integral sign measured at size 20 from the display-operator bytes; the
        // tolerance is 5% of the expected height.
        assertEquals(1.5f * glyph, integralHeight(text("x")), 1.5f * glyph * 0.05f)

        // at 100 px the stretched integral's ink stays inside its box
        val hits = HitTester()
        val big = withStyleKind(style(100.sp), MathNode.StyleCommand.StyleKind.DISPLAY)
        val row = NodeDispatcher.layoutRow(listOf(MathNode.Accent("int"), tall), big, measurer, density, hits)
        val integral = hits.hitTest(1f, row.depth)!!
        // The row is drawn 4 px down, so 4 is subtracted from each inked row before comparing it
        // with the box. One pixel of slack is allowed at each end, and only columns under the
        // integral's width are scanned.
        val pixels = render(row, 0f, 4f)
        val rows = (0 until pixels.height).filter { pixels.inked(0, it, integral.width.toInt(), it + 1) }
        assertTrue(rows.first() - 4 >= integral.y - 1f && rows.last() + 1 - 4 <= integral.y + integral.height + 1f, "ink ${rows.first()}..${rows.last()}")
    }

    @Test
    fun `a lapped limit widens the box toward its side`() {
        val base = lay(MathNode.Accent("sum", stacking = Stacking.NEVER), display).width
        // The lap is measured at fraction size, which the expected widths assume the lower limit
        // also uses.
        val lapWidth = NodeDispatcher.layoutRow(listOf(text("wwwwwwww")), withFractionSize(display), measurer, density).width
        val center = base / 2f
        for ((type, width) in listOf(
            MathNode.LapNode.LapType.LEFT to lapWidth + center,
            MathNode.LapNode.LapType.RIGHT to center + lapWidth,
            MathNode.LapNode.LapType.CENTER to maxOf(base, lapWidth),
        )) {
            val lap = MathNode.LapNode(listOf(text("wwwwwwww")), type)
            val box = lay(sum(Stacking.NEVER, lower = lap), display)
            assertEquals(width, box.width, 0.01f, "$type")
            // The box is drawn lapWidth + 2 to the right, so ink in the first lapWidth columns
            // would lie left of the box origin.
            val pixels = render(box, lapWidth + 2f)
            assertFalse(pixels.inked(0, 0, lapWidth.toInt(), pixels.height), "$type draws inside its box")
        }
    }

    @Test
    fun `the accent placement rises above the content only when the stack is taller`() {
        // Pins three exact results of place, compared with equals.
        assertEquals(AccentVerticalPlacement(14f, 10f, 0f, 1f), place(10f, 4f, 1f, 2f, 4f))
        assertEquals(AccentVerticalPlacement(13f, 11f, 6f, 0f), place(5f, 2f, 3f, 4f, 1f))
        assertEquals(AccentVerticalPlacement(12f, 9f, 0f, 9f), place(9f, 3f, 0f, 0f, 20f))
    }
}
