/*
 * Fills in the layout boxes that a row is missing. Each null slot is laid out through
 * NodeDispatcher, and slots that already hold a box pass through unchanged. Before a missing node
 * is laid out, trailingSpace measures the boxes after it on the same line, and a positive result
 * becomes the operatorSizing target height for that node.
 */
package app.layout.highlight

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.node.MathNode
import math.style.TextStyle

object NodeLayouter {

    fun layout(
        nodes: List<MathNode>,
        boxes: List<LayoutBox?>,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        cache: LayoutCache?,
    ): List<LayoutBox> {
        val result = ArrayList<LayoutBox>(nodes.size)
        // boxes is read at the same indices as nodes, so it must be at least as long as nodes.
        for (i in nodes.indices) {
            var box = boxes[i]
            if (box == null) {
                val extra = trailingSpace(nodes, boxes, i)
                // Example: later siblings with tops 8 and 5 and depths 3 and 4 give 8 + 4 = 12, so
                // the node gets targetHeight 12. With no measured siblings the result is 0 and the
                // original style is kept.
                val nodeStyle = if (extra > 0f) {
                    style.copy(
                        operatorSizing = style.operatorSizing.copy(targetHeight = extra),
                    )
                } else {
                    style
                }
                box = NodeDispatcher.layout(nodes[i], nodeStyle, measurer, context, cache)
            }
            result.add(box)
        }
        return result
    }

    // Largest top plus largest depth among the already measured siblings up to the next line break.
    private fun trailingSpace(
        nodes: List<MathNode>,
        boxes: List<LayoutBox?>,
        index: Int,
    ): Float {
        var maxAbove = 0f
        var maxBelow = 0f
        // Only nodes after index count, and null boxes are skipped, so siblings not yet laid out
        // add nothing.
        for (i in (index + 1) until nodes.size) {
            val n = nodes[i]
            if (n is MathNode.LineBreakNode) break
            if (n is MathNode.SpaceNode || n is MathNode.GlueNode) continue
            val b = boxes[i] ?: continue
            if (b.top > maxAbove) maxAbove = b.top
            if (b.height - b.top > maxBelow) maxBelow = b.height - b.top
        }
        return maxAbove + maxBelow
    }
}
