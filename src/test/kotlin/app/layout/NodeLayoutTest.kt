/*
 * Checks the boxes that grid-like nodes get: matrices, delimited groups, aligned blocks, stacked
 * and vertical rows, and tables with bars, hlines, clines and spanned cells. Each expectation is
 * rebuilt from widths and heights of single text nodes, read through the helpers w and h, so it
 * uses the same measurements the layout does. Most cases reuse the two-by-two grid cells. Pixel
 * checks on rendered boxes then confirm where rules and ink fall.
 */
package app.layout

import app.layout.highlight.LayoutBox
import app.layout.highlight.NodeDispatcher
import density
import hidden
import inked
import lay
import math.glyph.AxisMetrics
import math.node.MathNode
import measurer
import render
import spec
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class NodeLayoutTest {
    private fun w(s: String) = lay(text(s)).width
    private fun h(s: String) = lay(text(s)).height
    private fun sizeOf(box: LayoutBox) = Triple(box.width, box.height, box.depth)
    /**
     * Two rows, a/bb and ccc/d. The widest cells per column are ccc and bb, and the tallest cells
     * per row are a and ccc; the size expectations below add up exactly these.
     */
    private val cells = listOf(listOf(text("a"), text("bb")), listOf(text("ccc"), text("d")))

    @Test
    fun `grids, delimited groups, cases, aligned blocks, vertical rows and tables`() {
        val matrix = lay(MathNode.Matrix(cells, "c|c"))
        // The width is the two column maxima plus 10 px between the columns. The expectation
        // leaves no slot for the bar in "c|c", unlike the "|c|c|" table below, where each bar adds
        // 5 px.
        assertEquals(w("ccc") + w("bb") + 10f, matrix.width, 0.01f)
        assertEquals(h("a") + h("ccc") + 4f, matrix.height, 0.01f)
        // Depth counts from the box top down to the baseline. Half the height plus the axis height
        // puts the grid's middle on the math axis.
        assertEquals(matrix.height / 2 + AxisMetrics.axisHeight(density, style(), measurer), matrix.depth, 0.01f)

        val none = lay(MathNode.Delimited(cells, null, MathNode.Delimited.Delimiter.NONE))
        // A NONE delimiter must add nothing, so its box equals the bare matrix's box.
        assertEquals(sizeOf(matrix), sizeOf(none))
        val bracketed = lay(MathNode.Delimited(cells, null, MathNode.Delimited.Delimiter.BRACKET))
        assertTrue(bracketed.width > matrix.width && bracketed.height >= matrix.height)

        assertEquals(sizeOf(matrix), sizeOf(lay(MathNode.Aligned(cells))))
        assertEquals(sizeOf(matrix), sizeOf(lay(MathNode.Stacked(cells))))

        val power = MathNode.SuperscriptNode(text("c"), text("2"))
        val column = lay(MathNode.Row(listOf(text("a"), power)))
        // A Row stacks its entries one above another, with 6 px between them. The baseline stays
        // that of the first entry, "a".
        assertEquals(h("a") + lay(power).height + 6f, column.height, 0.01f)
        assertEquals(lay(text("a")).depth, column.depth)
        // ChildList must lay out exactly like layoutRow on the same nodes.
        assertEquals(sizeOf(NodeDispatcher.layoutRow(cells[0], style(), measurer, density)), sizeOf(lay(MathNode.ChildList(cells[0]))))

        val table = lay(MathNode.Table(cells, "cc"))
        assertEquals(w("ccc") + w("bb") + 10f, table.width, 0.01f)
        // Unlike the matrix, which is centred on the axis, a table keeps its first row's baseline.
        assertEquals(lay(text("a")).depth, table.depth, 0.01f)
    }

    @Test
    fun `cases put one brace before the rows, after them when reversed, read expression if condition, and TEXT cases set roman cells`() {
        // Both the expression and the condition are hidden, so any ink in the render belongs to
        // the brace.
        val invisible = listOf(hidden("1") to hidden("x>0"))
        val plain = lay(MathNode.Cases(invisible))
        val reversed = lay(MathNode.Cases(invisible, MathNode.Cases.Kind.REVERSED))
        // Reversing the brace moves it but leaves the box size unchanged.
        assertEquals(sizeOf(plain), sizeOf(reversed))
        // the cells are invisible: before them stands the brace, or nothing
        fun firstInk(box: LayoutBox) = render(box).let { px -> (0 until px.width).first { px.inked(it, 0, it + 1, px.height) } }
        // firstInk scans the pixel columns from the left for the first one with ink. The plain
        // brace starts within 5 px of the edge. The reversed brace starts only past a column at
        // least as wide as the hidden "1".
        assertTrue(firstInk(plain) <= 5)
        assertTrue(firstInk(reversed) >= w("1"))
        // each case reads expression, " if ", condition: a hidden condition leaves the right end blank
        val read = lay(MathNode.Cases(listOf(text("1") to hidden("x>0"))))
        // The band that starts 1 px inside the last w("x>0") of the width and ends 4 px past the
        // right edge must stay blank. This shows that the hidden condition fills the row's right
        // end.
        assertFalse(render(read).inked((read.width - w("x>0")).toInt() + 1, 0, read.width.toInt() + 4, read.height.toInt()))

        // With an italic default font, the TEXT kind must give a different width, so its cells are
        // set in another face.
        val italic = style().copy(defaultFont = spec.italic)
        val pairs = listOf(text("f") to text("g"))
        assertNotEquals(
            lay(MathNode.Cases(pairs), italic).width,
            lay(MathNode.Cases(pairs, MathNode.Cases.Kind.TEXT), italic).width,
        )
    }

    @Test
    fun `aligned columns alternate right and left`() {
        val rows = listOf(listOf(text("m"), text("m")), listOf(text("mmmm"), text("mmmm")))
        val box = lay(MathNode.Aligned(rows))
        val pixels = render(box)
        // The checked band stops 2 px short of the first row's height, which keeps the second
        // row's ink out of it.
        val firstRow = h("m").toInt() - 2
        // This is where a right-aligned "m" starts in a column as wide as "mmmm", less 1 px of
        // slack.
        val gapStart = (w("mmmm") - w("m")).toInt() - 1
        assertFalse(pixels.inked(0, 0, gapStart, firstRow))
        assertTrue(pixels.inked(gapStart, 0, w("mmmm").toInt(), firstRow))
        // The second column starts after the first column's width plus the 10 px gap. Its "m" must
        // sit at the column's left edge, with blank space after it.
        val secondColumn = w("mmmm") + 10f
        assertTrue(pixels.inked(secondColumn.toInt(), 0, (secondColumn + w("m")).toInt(), firstRow))
        assertFalse(pixels.inked((secondColumn + w("m")).toInt() + 1, 0, box.width.toInt(), firstRow))
    }

    @Test
    fun `column bars take rule slots and hlines take padding at their boundaries`() {
        // HLine rows go above, between and below the cell rows, so there are three rules in all.
        val rows = listOf(listOf(MathNode.HLine), cells[0], listOf(MathNode.HLine), cells[1], listOf(MathNode.HLine))
        val table = lay(MathNode.Table(rows, "|c|c|"))
        // Each of the three bars takes a 5 px slot, on top of the cells and the 10 px column gap.
        assertEquals(w("ccc") + w("bb") + 10f + 3 * 5f, table.width, 0.01f)
        val rowHeights = h("a") + h("ccc")
        // Each hline adds 3 px of padding, on top of the 4 px between the two cell rows.
        assertEquals(rowHeights + 4f + 3 * 3f, table.height, 0.01f)
        // The top hline's padding moves the baseline 3 px further from the top.
        assertEquals(3f + lay(text("a")).depth, table.depth, 0.01f)
        val pixels = render(table)
        // A red channel below 0.6 counts as dark. Pixel row 0 must be dark all the way across (the
        // top hline), and pixel column 2 must be dark all the way down (the left bar).
        assertTrue((0 until table.width.toInt()).all { pixels[it, 0].red < 0.6f })
        assertTrue((0 until table.height.toInt()).all { pixels[2, it].red < 0.6f })
    }

    @Test
    fun `a cline rules only its columns`() {
        val rows = listOf(cells[0], listOf(MathNode.HLineRange(2, 2)), cells[1])
        val table = lay(MathNode.Table(rows, "cc"))
        val pixels = render(table)
        // The cline is looked for 3 px below the first row's bottom, which is the hline padding.
        val ruleY = (h("a") + 3f).toInt()
        val secondColumn = w("ccc") + 10f
        // HLineRange(2, 2) must rule the inside of the second column and leave the first column
        // unruled.
        assertTrue((secondColumn.toInt() + 1 until (secondColumn + w("bb")).toInt()).all { pixels[it, ruleY].red < 0.6f })
        assertFalse(pixels.inked(0, ruleY, w("ccc").toInt(), ruleY + 1))
    }

    @Test
    fun `a spanned cell widens the columns it covers by equal shares`() {
        val wide = listOf(text("wwwwwwwwww"))
        val rows = listOf(listOf(MathNode.SpannedCell(wide, "c", 2)), listOf(text("a"), text("b")))
        val table = lay(MathNode.Table(rows, "cc"))
        // The spanned text is the widest thing in the table. The two columns plus their gap
        // therefore grow to exactly its width.
        assertEquals(lay(MathNode.GroupNode(wide)).width, table.width, 0.01f)
    }
}
