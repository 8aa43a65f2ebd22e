/*
 * Exercises the highlight pipeline. HighlightComputer turns each HighlightSpec, given as a node
 * index range or a text query, into rectangles over a row laid out by NodeDispatcher.layoutRow.
 * HighlightDrawer.layoutHighlights pads that row and returns pairs whose first element is a
 * rectangle, and drawHighlights paints the background, fills, outlines and glyphs. HitTester
 * gathers item rectangles during layout and answers point queries. LayoutCache and LruMap reuse
 * boxes across calls. Further cases cover TeX atom spacing, style and size commands, laps,
 * fractions and node aliases.
 */
package app.layout.highlight

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import density
import inked
import lay
import math.glyph.AxisMetrics
import math.node.MathNode
import math.style.HighlightSpec
import math.style.TextStyle
import math.style.withStyleKind
import measurer
import render
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class HighlightTest {
    private val red = Color(0xFFFF0000)
    private val blue = Color(0xFF0000FF)

    @Test
    fun `a row is laid out, padded and drawn with its highlights and foreground colours`() {
        val green = MathNode.Highlight(listOf(text("y")), background = "white", foreground = "#00c000")
        val nodes = listOf(text("x"), text("="), green)
        val layout = HighlightDrawer.layoutHighlights(
            nodes, style(), measurer, density,
            listOf(HighlightSpec(range = 0..0, color = red), HighlightSpec(query = "=", color = blue, outline = Color.Black)),
        )
        // The padding is 3 px on each side and 2 px above and below, so the total width is the box
        // plus 6.
        assertEquals(3f, layout.paddingX, 0.001f)
        assertEquals(2f, layout.paddingY, 0.001f)
        assertEquals(layout.box.width + 6f, layout.totalWidth, 0.001f)
        // There is one rectangle per spec, in spec order.
        val (rangeRect, queryRect) = layout.highlights.map { it.first }
        assertEquals(0f, rangeRect.x)
        assertEquals(layout.box.height, rangeRect.height)
        // The row baseline minus the "=" box's top-to-baseline distance gives the top of the "="
        // glyph within the row.
        assertEquals(layout.box.depth - lay(text("=")).depth, queryRect.y, 0.01f)

        val pixels = render(layout.totalWidth.toInt() + 1, layout.totalHeight.toInt() + 1) {
            HighlightDrawer.drawHighlights(this, layout, Color(0xFFEEEEEE))
        }
        // The background colour fills the padding at the corner.
        assertEquals(Color(0xFFEEEEEE), pixels[0, 0])
        // Pixel coordinates are box coordinates shifted by the 3 px and 2 px padding.
        assertEquals(red, pixels[(rangeRect.x + 3f + 1).toInt(), (rangeRect.y + 2f + 1).toInt()])
        val edge = pixels[(queryRect.x + 3f).toInt(), (queryRect.y + queryRect.height / 2 + 2f).toInt()]
        // The outline is drawn after the fill, so the fill's edge pixel is dark.
        assertTrue(edge.red < 0.2f && edge.blue < 0.3f, "the outline is drawn over the fill")
        assertEquals(blue, pixels[(queryRect.x + 3f + 2).toInt(), (queryRect.y + 2f + 2).toInt()])
        // inside the Highlight's outline only the glyph y can be green
        val inside = (layout.totalWidth - lay(green).width + 4f).toInt() until (layout.totalWidth - 7f).toInt()
        // A pixel counts as green when its green channel beats both red and blue by more than 0.3.
        val greenInk = inside.any { x ->
            (4 until pixels.height - 4).any { y -> pixels[x, y].let { it.green > it.red + 0.3f && it.green > it.blue + 0.3f } }
        }
        assertTrue(greenInk, "the highlighted y is drawn in its foreground colour")
    }

    @Test
    fun `a range is clamped to the nodes and a query matches inside containers`() {
        val nodes = listOf(text("a"), MathNode.SuperscriptNode(text("p"), text("q")), text("b"))
        val box = NodeDispatcher.layoutRow(listOf(text("a")), style(), measurer, density)
        val rects = HighlightComputer.computeHighlights(
            listOf(text("a"), text("b"), text("c")),
            listOf(HighlightSpec(range = -3..99, color = red)), style(), measurer, density, box, null,
        )
        val widths = listOf("a", "b", "c").sumOf { lay(text(it)).width.toDouble() }.toFloat()
        // The range -3..99 is clamped to the three nodes. The rectangle therefore starts at 0 and
        // spans all three widths.
        assertEquals(0f, rects.single().first.x)
        assertEquals(widths, rects.single().first.width, 0.01f)
        val query = HighlightComputer.computeHighlights(
            nodes, listOf(HighlightSpec(query = "q", color = red), HighlightSpec(query = "zz", color = red)),
            style(), measurer, density, box, null,
        )
        // The "zz" query matches nothing and yields no rectangle. The "q" inside the superscript
        // is found, and its rectangle starts after "a".
        assertEquals(1, query.size)
        assertEquals(lay(text("a")).width, query.single().first.x, 0.01f)
    }

    @Test
    fun `layoutRow fills the hit tester and a point over a glyph hits its node`() {
        val sup = MathNode.SuperscriptNode(text("y"), text("2"))
        val nodes = listOf(text("x"), sup)
        val hitTester = HitTester()
        val row = NodeDispatcher.layoutRow(nodes, style(), measurer, density, hitTester)
        val x = lay(text("x"))
        // The point row.depth - 2 lies just above the shared baseline.
        assertSame(nodes[0], hitTester.hitTest(x.width / 2, row.depth - 2f)?.node)
        assertSame(sup, hitTester.hitTest(row.width - 1f, row.depth - 2f)?.node)
        assertNull(hitTester.hitTest(row.width + 5f, 1f))
        // x sits on the shared baseline, below the top of the taller superscript
        assertNull(hitTester.hitTest(x.width / 2, row.depth - x.depth - 1f))
    }

    @Test
    fun `the smallest item under the point wins and ties keep the first`() {
        val tester = HitTester()
        val big = text("big")
        val small = text("small")
        val twin = text("twin")
        // The small item lies inside the big one, and twin has exactly the same rectangle as
        // small.
        tester.addItem(big, 0f, 0f, 100f, 100f, 50f)
        tester.addItem(small, 10f, 10f, 10f, 10f, 5f)
        tester.addItem(twin, 10f, 10f, 10f, 10f, 5f)
        // Small and twin tie in size, and the one added first wins.
        assertSame(small, tester.hitTest(20f, 20f)?.node)
        assertSame(big, tester.hitTest(50f, 50f)?.node)
        // clear removes every item, so no point hits anything afterwards.
        tester.clear()
        assertNull(tester.hitTest(50f, 50f))
    }

    @Test
    fun `the cache serves a box by node and style, but none drawn with highlight colours`() {
        val cache = LayoutCache()
        val node = MathNode.RadicalNode(text("x"))
        val first = NodeDispatcher.layout(node, style(), measurer, density, cache)
        // A copy of the node, plus a style that differs only by an empty highlight map, must hit
        // the same cache entry.
        val again = NodeDispatcher.layout(node.copy(), style().copy(highlightMap = NodeHighlights(emptyMap())), measurer, density, cache)
        assertSame(first, again)
        // A different font size must miss the cache and give a new box.
        assertNotSame(first, NodeDispatcher.layout(node, style(30.sp), measurer, density, cache))

        // one cache shared by a plain row and a highlighted one, in either order, keeps each colour
        val row = listOf(MathNode.Highlight(listOf(text("m")), background = "#ffe0a0", foreground = "red"))
        fun redPixels(box: LayoutBox): Int {
            // redPixels counts pixels that are strongly red and low in green.
            val pixels = render(box, 1f, 1f)
            return (0 until pixels.width).sumOf { x -> (0 until pixels.height).count { y -> pixels[x, y].let { it.red > 0.6f && it.green < 0.3f } } }
        }
        fun highlighted(cache: LayoutCache?) = HighlightDrawer.layoutHighlights(row, style(), measurer, density, cache = cache).box
        fun plain(cache: LayoutCache?) = NodeDispatcher.layoutRow(row, style(), measurer, density, null, cache)
        // The highlighted layout paints "m" in its red foreground, so it shows more than 20 red
        // pixels beyond the plain row.
        assertTrue(redPixels(highlighted(null)) > redPixels(plain(null)) + 20)
        // Filling a cache with the other kind of layout first must not change either result.
        assertEquals(redPixels(highlighted(null)), redPixels(highlighted(LayoutCache().also { plain(it) })))
        assertEquals(redPixels(plain(null)), redPixels(plain(LayoutCache().also { highlighted(it) })))
    }

    @Test
    fun `the least recently used entry leaves first`() {
        // Capacity 2: a third put evicts an entry.
        val map = LruMap<String, Int>(2)
        map.put("a", 1)
        map.put("b", 2)
        // Reading "a" marks it as recently used, so putting "c" evicts "b".
        assertEquals(1, map["a"])
        map.put("c", 3)
        assertNull(map["b"])
        assertEquals(1, map["a"])
        assertEquals(3, map["c"])
    }

    @Test
    fun `rows space atoms by TeX's table, and commands restyle what follows them`() {
        val widths = listOf("x", "=", "y").sumOf { lay(text(it)).width.toDouble() }.toFloat()
        val rel = listOf(text("x"), text("="), text("y"))
        // A relation gets a thick space of 5/18 em on each side, with a 20 px em.
        assertEquals(widths + 2 * 20f * 5f / 18f, NodeDispatcher.layoutRow(rel, style(), measurer, density).width, 0.01f)
        val script = withStyleKind(style(), MathNode.StyleCommand.StyleKind.SCRIPT)
        val scriptWidths = listOf("x", "=", "y").sumOf { lay(text(it), script).width.toDouble() }.toFloat()
        // In script style the table adds no space around the relation.
        assertEquals(scriptWidths, NodeDispatcher.layoutRow(rel, script, measurer, density).width, 0.01f)

        // after a command the spaces are reckoned in the new style too
        val commanded = NodeDispatcher.layoutRow(
            listOf(MathNode.StyleCommand(MathNode.StyleCommand.StyleKind.SCRIPT)) + rel, style(), measurer, density,
        )
        // The StyleCommand takes no width. Both the spacing and the glyphs after it follow script
        // style.
        assertEquals(scriptWidths, commanded.width, 0.01f)
        assertEquals(lay(text("x"), script).height, commanded.height, 0.01f)
    }

    @Test
    fun `highlight rectangles fall on what is drawn after commands and stretched accents`() {
        // assertOnDrawn lays out one spec and takes its single rectangle. It asks the hit tester
        // which node is drawn under that rectangle, then requires the node to match, with equal x
        // and width. For queries, y must match too.
        fun assertOnDrawn(nodes: List<MathNode>, s: TextStyle, spec: HighlightSpec, index: Int) {
            val hits = HitTester()
            val layout = HighlightDrawer.layoutHighlights(nodes, s, measurer, density, listOf(spec), hits)
            val rect = layout.highlights.single().first
            // the node drawn under the rectangle's middle, just above the baseline
            val drawn = hits.hitTest(rect.x + rect.width / 2, layout.box.depth - 1f)!!
            assertSame(nodes[index], drawn.node, "$nodes")
            assertEquals(drawn.x, rect.x, 0.01f, "$nodes")
            assertEquals(drawn.width, rect.width, 0.01f, "$nodes")
            if (spec.query != null) assertEquals(drawn.y, rect.y, 0.01f, "$nodes")
        }
        val sized = listOf(text("a"), MathNode.SizeCommand(MathNode.SizeCommand.ScaleKind.SCALE_9), text("b"), text("="), text("c"))
        // The SizeCommand counts as index 1, so range 2..2 names "b", which is drawn at the scaled
        // size.
        assertOnDrawn(sized, style(), HighlightSpec(range = 2..2, color = red), 2)
        assertOnDrawn(sized, style(), HighlightSpec(query = "c", color = red), 4)
        val display = withStyleKind(style(), MathNode.StyleCommand.StyleKind.DISPLAY)
        val integral = listOf(
            MathNode.Accent("int"), MathNode.Matrix(List(4) { listOf(text("$it")) }, "c"), text("dx"), text("+"), text("e"),
        )
        // Index 0 is the Accent, laid out in display style beside a four-row matrix.
        assertOnDrawn(integral, display, HighlightSpec(range = 0..0, color = red), 0)
        assertOnDrawn(integral, display, HighlightSpec(query = "e", color = red), 4)
    }

    @Test
    fun `a lap is zero wide and draws left of, around or right of its point`() {
        val content = lay(MathNode.GroupNode(listOf(text("mm"))))
        for ((type, from) in listOf(
            MathNode.LapNode.LapType.LEFT to -content.width,
            MathNode.LapNode.LapType.CENTER to -content.width / 2,
            MathNode.LapNode.LapType.RIGHT to 0f,
        )) {
            val lap = lay(MathNode.LapNode(listOf(text("mm")), type))
            // The lap adds no width but keeps the content's height.
            assertEquals(0f, lap.width)
            assertEquals(content.height, lap.height)
            // The origin leaves room for the content on either side of it.
            val origin = content.width + 2f
            val pixels = render((2 * origin).toInt() + 2, content.height.toInt() + 2) { lap.draw(this, origin, 0f) }
            val inkX = (0 until pixels.width).filter { x -> (0 until pixels.height).any { y -> pixels[x, y].red < 0.6f } }
            // All ink columns must fall within the expected span, with 1 px of slack at each end.
            assertTrue(inkX.first() >= origin + from - 1 && inkX.last() <= origin + from + content.width + 1, "$type")
        }
    }

    @Test
    fun `a fraction is highlighted whole and draws its rule on the axis, and tables, arrays and stacks lay out`() {
        val big = style(40.sp)
        val fraction = MathNode.FractionNode(text("a"), text("b"))
        val hits = HitTester()
        val layout = HighlightDrawer.layoutHighlights(
            listOf(fraction, text("+"), text("c")), big, measurer, density, listOf(HighlightSpec(query = "b", color = red)), hits,
        )
        val box = lay(fraction, big)
        val rect = layout.highlights.single().first
        // The query "b" matches the denominator, yet the rectangle covers the whole fraction. It
        // starts at x 0, has the fraction's width and height, and takes its y from the item hit at
        // the baseline.
        assertEquals(HighlightRect(0f, hits.hitTest(1f, layout.box.depth)!!.y, box.width, box.height), rect)
        // the rule crosses the whole width where the math axis lies
        val axis = (box.depth - AxisMetrics.axisHeight(density, big, measurer)).toInt()
        val pixels = render(box)
        // Every pixel column needs ink within a row of the axis.
        assertTrue((0 until box.width.toInt()).all { pixels.inked(it, axis - 1, it + 1, axis + 2) })

        val rows = listOf(listOf(text("a"), text("bb")), listOf(text("c"), text("d")))
        for ((node, same) in listOf(
            MathNode.TableNode(rows) to MathNode.Table(rows),
            MathNode.ArrayNode(rows) to MathNode.Matrix(rows),
            MathNode.StackNode(rows) to MathNode.RowNode(rows),
        )) {
            // TableNode, ArrayNode and StackNode must get the same width and height as Table,
            // Matrix and RowNode.
            assertEquals(lay(same).width to lay(same).height, lay(node).width to lay(node).height, "$node")
        }
    }
}
