/*
 * Turns highlight specs into rectangles over a row of nodes. The row's boxes and the spacing from
 * the atom types of each neighbour pair come from NodeDispatcher.rowBoxes, as the row is drawn,
 * and a running sum gives each node's start x. A spec with an index range becomes one rectangle
 * spanning the full row height. Otherwise a spec with a query yields one rectangle per top-level
 * node that matches, aligned against the tallest top in the row.
 */
package app.layout.highlight

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.glyph.MathGlyphs
import math.node.MathNode
import math.style.DisplayStyle
import math.style.HighlightSpec
import math.style.TextStyle

object HighlightComputer {

    fun computeHighlights(
        nodes: List<MathNode>,
        highlights: List<HighlightSpec>,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        box: LayoutBox,
        cache: LayoutCache?,
    ): List<Pair<HighlightRect, HighlightSpec>> {
        if (nodes.isEmpty()) return emptyList()
        // These boxes use the plain style rather than one carrying a highlight map, and here they
        // serve only for measuring positions.
        val (boxes, spacings) = NodeDispatcher.rowBoxes(nodes, style, measurer, context, cache)

        // axis is the largest top among all boxes, and query rectangles are placed relative to it.
        val axis = run {
            var maxAbove = 0f
            for (b in boxes) {
                if (b.top > maxAbove) maxAbove = b.top
            }
            maxAbove
        }

        // Example: widths 10, 6, 8 with spacings 2, 0, 0 give starts 0, 12, 18.
        val nodeStarts = FloatArray(nodes.size)
        run {
            var accX = 0f
            for (i in nodes.indices) {
                nodeStarts[i] = accX
                accX += boxes[i].width
                if (i < spacings.size) accX += spacings[i]
            }
        }

        val result = mutableListOf<Pair<HighlightRect, HighlightSpec>>()
        for (spec in highlights) {
            val range = spec.range
            // A range takes precedence, and the query is consulted only when range is null.
            if (range != null) {
                // Both ends are clamped to valid indices, so -3..99 over five nodes covers 0..4.
                // With the starts above, range 1..2 gives x 12, endX 18 + 8 = 26 and width 14.
                val start = range.first.coerceIn(0, nodes.size - 1)
                val end = range.last.coerceIn(0, nodes.size - 1)
                val x = nodeStarts[start]
                val endX = nodeStarts[end] + boxes[end].width
                result.add(HighlightRect(x, 0f, endX - x, box.height) to spec)
            } else {
                val query = spec.query
                if (query != null) {
                    // Only top-level nodes are tested, but matchesQuery searches descendants, so a
                    // match inside a fraction highlights the whole fraction.
                    for (i in nodes.indices) {
                        if (matchesQuery(nodes[i], query)) {
                            // y = axis - top lines each box up with the row. With axis 9 and top
                            // 5, the rectangle starts at y 4.
                            result.add(
                                HighlightRect(
                                    x = nodeStarts[i],
                                    y = axis - boxes[i].top,
                                    width = boxes[i].width,
                                    height = boxes[i].height,
                                ) to spec,
                            )
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * The space after each node before the next one, in px, in the style that node is laid out in
     * (styles[i]); NodeDispatcher.rowBoxes hands it to layoutRow and to computeHighlights, so the
     * rectangles fall on the glyphs.
     */
    internal fun spacingsOf(nodes: List<MathNode>, styles: List<TextStyle>, context: Density): FloatArray {
        // Spacing between each node and the next one; space and glue nodes get none.
        val spacings = FloatArray(nodes.size)
        // The last node has no right neighbour, so its spacing stays 0. Each spacing is scaled by
        // the font size in pixels.
        for (i in 0 until nodes.size - 1) {
            val style = styles[i]
            val isScript = style.displayStyle == DisplayStyle.SCRIPT ||
                    style.displayStyle == DisplayStyle.SCRIPT_SCRIPT
            val fontSizePx = with(context) { style.size.toPx() }
            val left = nodes[i]
            val right = nodes[i + 1]
            if (left !is MathNode.SpaceNode && left !is MathNode.GlueNode &&
                right !is MathNode.SpaceNode && right !is MathNode.GlueNode
            ) {
                val leftType = MathGlyphs.atomType(left)
                val rightType = MathGlyphs.atomType(right)
                spacings[i] = MathGlyphs.spacing(leftType, rightType, isScript) * fontSizePx
            }
        }
        return spacings
    }

    /**
     * Substring test, case-sensitive like String.contains by default. Container nodes recurse into
     * their parts, and node kinds not listed never match.
     */
    private fun matchesQuery(node: MathNode, query: String): Boolean = when (node) {
        is MathNode.TextNode -> node.text.contains(query)
        is MathNode.GroupNode -> node.children.any { matchesQuery(it, query) }
        is MathNode.OperatorNode -> node.symbol.contains(query) || node.label.contains(query)
        is MathNode.SymbolNode -> node.value.contains(query)
        is MathNode.RawTextNode -> node.text.contains(query)
        is MathNode.SuperscriptNode -> matchesQuery(node.base, query) || matchesQuery(node.superscript, query)
        is MathNode.SubscriptNode -> matchesQuery(node.base, query) || matchesQuery(node.script, query)
        is MathNode.FractionNode -> matchesQuery(node.numerator, query) || matchesQuery(node.denominator, query)
        is MathNode.RowNode -> node.children.any { matchesQuery(it, query) }
        is MathNode.TableNode -> node.children.any { matchesQuery(it, query) }
        is MathNode.ArrayNode -> node.children.any { matchesQuery(it, query) }
        is MathNode.StackNode -> node.children.any { matchesQuery(it, query) }
        else -> false
    }
}
