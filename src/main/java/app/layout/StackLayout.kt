/*
 * Lays out a RowNode as a column of rows, centring each row in the widest one and putting a fixed
 * gap between rows. Each row is a list of nodes laid out at 70% font size through layoutList.
 * layout precomputes every row box and its top offset. The returned draw lambda hands these to
 * drawStack, which draws row i at yOffsets[i].
 */
package app.layout

import app.layout.highlight.LayoutBox
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.node.MathNode
import math.style.DisplayStyle
import math.style.TextStyle
import math.style.scaleFontSize
import kotlin.reflect.KClass

/**
 * NodeRenderer for RowNode — vertical stacking.
 *
 * Stacks rows vertically with centered horizontal alignment.
 *
 * Design:
 * - Handles only MathNode.RowNode
 * - Each row laid out as a separate LayoutBox at 70% font size
 * - Rows vertically stacked with 15% em spacing of the row style
 * - Centred horizontally within max-width column
 * - Baseline at overall vertical center
 */
class StackLayout : NodeRenderer {
    override fun supportedNodes(): Set<KClass<out MathNode>> =
        setOf(MathNode.RowNode::class)

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutNode: (MathNode, TextStyle) -> LayoutBox,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox,
    ): LayoutBox {
        val rowNode = node as MathNode.RowNode

        // With no rows the result is a zero-size box that draws nothing, which also keeps maxOf
        // below from throwing on an empty list.
        if (rowNode.rows.isEmpty()) {
            return LayoutBox(width = 0f, height = 0f, depth = 0f, draw = { _, _, _ -> })
        }

        // Stacking properties
        val childStyle = style.scaleFontSize(DisplayStyle.SCRIPT.scale)
        // The em here is taken from the scaled row style, so the gap is 15% of the smaller size;
        // em 10 gives 1.5.
        val em = with(context) { childStyle.size.toPx() }
        val spacing = em * 0.15f

        // Layout all children
        val childLayouts = rowNode.rows.map { childNodes ->
            layoutList(childNodes, childStyle)
        }

        // Compute column dimensions
        val maxWidth = childLayouts.maxOf { it.width }
        var yOffset = 0f
        val yOffsets = mutableListOf<Float>()
        // Each offset is the running sum of the earlier heights plus gaps. Heights 10, 12 and 8
        // with spacing 1.5 give offsets 0, 11.5 and 25, and a final yOffset of 34.5.
        for (boxLayout in childLayouts) {
            yOffsets.add(yOffset)
            yOffset += boxLayout.height + spacing
        }
        if (yOffsets.isNotEmpty()) {
            // Dropping the last gap leaves the example's height at 33.
            yOffset -= spacing  // Remove trailing spacing
        }

        val totalHeight = yOffset
        // Half the height is reported as depth, which puts the baseline at the vertical middle;
        // that is 16.5 in the example.
        val totalDepth = totalHeight / 2f  // Baseline at center

        return LayoutBox(
            width = maxWidth,
            height = totalHeight,
            depth = totalDepth,
            draw = { canvas, x, y ->
                drawStack(childLayouts, maxWidth, yOffsets, canvas, x, y)
            }
        )
    }

    private fun drawStack(
        children: List<LayoutBox>,
        maxWidth: Float,
        yOffsets: List<Float>,
        canvas: DrawScope,
        x: Float,
        y: Float,
    ) {
        for (i in children.indices) {
            val child = children[i]
            val centeredX = x + (maxWidth - child.width) / 2f
            child.draw(canvas, centeredX, y + yOffsets[i])
        }
    }
}
