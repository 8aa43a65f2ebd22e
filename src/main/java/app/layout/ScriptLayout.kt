/*
 * Lays out a ScriptNode2 as one vertical column: the subscript on top, the base in the middle and
 * the superscript at the bottom, each centred horizontally in the widest of the three. layout
 * first collapses single-child groups and nested script nodes into one base plus merged scripts.
 * It then lays out each part through layoutList and computes the vertical offsets. The returned
 * LayoutBox's draw lambda passes the captured boxes and offsets to drawScripts.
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
 * NodeRenderer for ScriptNode2: stacks the subscript above and the superscript
 * below the base, each centred horizontally in the widest column.
 *
 * Design:
 * - Handles only MathNode.ScriptNode2
 * - Subtrees are laid out through the delegation callbacks
 * - Spacing is derived from the Density in px of the base style size
 */
class ScriptLayout : NodeRenderer {
    override fun supportedNodes(): Set<KClass<out MathNode>> =
        setOf(MathNode.ScriptNode2::class)

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutNode: (MathNode, TextStyle) -> LayoutBox,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox,
    ): LayoutBox {
        // The unchecked cast throws ClassCastException for any node other than the ScriptNode2
        // listed in supportedNodes.
        val scriptNode = node as MathNode.ScriptNode2

        // Unwrap single-child groups for base alignment
        var currentBase = unwrapSingle(scriptNode.base)
        var currentSub = scriptNode.subscript?.let { unwrapSingle(it) }
        var currentSup = scriptNode.superscript?.let { unwrapSingle(it) }

        // Nested script nodes: merge their scripts and continue with the inner base
        while (currentBase is MathNode.ScriptNode2) {
            val inner = currentBase
            // Outer scripts come first in the merged group. For example, an outer subscript c over
            // an inner ScriptNode2 with subscript a gives GroupNode(c, a), and a missing side
            // simply takes the other.
            currentSub = joinNodes(currentSub, inner.subscript?.let { unwrapSingle(it) })
            currentSup = joinNodes(currentSup, inner.superscript?.let { unwrapSingle(it) })
            currentBase = unwrapSingle(inner.base)
        }

        // Layout base using delegated callback
        val baseLayout = layoutList(listOf(currentBase), style)

        // Layout scripts at 70% font size
        val scriptStyle = style.scaleFontSize(DisplayStyle.SCRIPT.scale)
        val subLayout = currentSub?.let { layoutList(listOf(it), scriptStyle) }
        val supLayout = currentSup?.let { layoutList(listOf(it), scriptStyle) }

        // Combined dimensions
        val combinedWidth = maxOf(
            baseLayout.width,
            subLayout?.width ?: 0f,
            supLayout?.width ?: 0f,
        )
        // One em of the base style in pixels, so the gap is 8% of it; em = 20 gives a gap of 1.6.
        val em = with(context) { style.size.toPx() }
        val verticalSpacing = em * 0.08f

        // The subscript sits at the top, the base below it, the superscript at the bottom
        val subY = if (subLayout != null) 0f else null
        // baseShift is where the base starts: the subscript height plus one gap, or 0 with no
        // subscript. For example, a sub of height 10 with gap 1.6 gives 11.6, a base of height 30
        // then puts supY at 43.2, and a sup of height 8 makes totalHeight 51.2.
        val baseShift = (subLayout?.height ?: 0f) + (if (subLayout != null) verticalSpacing else 0f)
        val supY = if (supLayout != null) {
            baseShift + baseLayout.height + verticalSpacing
        } else null

        val totalHeight = if (supLayout != null) {
            baseShift + baseLayout.height + verticalSpacing + supLayout.height
        } else baseShift + baseLayout.height

        // Depth is counted from the column top through the base's own depth, so the baseline moves
        // down with the base whenever a subscript is present.
        val totalDepth = baseShift + baseLayout.depth

        return LayoutBox(
            width = combinedWidth,
            height = totalHeight,
            depth = totalDepth,
            draw = { canvas, x, y ->
                drawScripts(
                    combinedWidth, baseLayout, baseShift,
                    subLayout, supLayout, subY, supY,
                    canvas, x, y
                )
            }
        )
    }

    /**
     * Strips any chain of GroupNodes that each hold exactly one child; groups with zero or several
     * children come back unchanged.
     */
    private fun unwrapSingle(node: MathNode): MathNode {
        var current = node
        while (current is MathNode.GroupNode && current.children.size == 1) {
            current = current.children[0]
        }
        return current
    }

    /**
     * Returns the non-null side, null if both are null, and otherwise a new two-child GroupNode in
     * a-then-b order.
     */
    private fun joinNodes(a: MathNode?, b: MathNode?): MathNode? = when {
        a == null -> b
        b == null -> a
        else -> MathNode.GroupNode(listOf(a, b))
    }

    private fun drawScripts(
        maxWidth: Float,
        base: LayoutBox,
        baseShift: Float,
        subBox: LayoutBox?,
        supBox: LayoutBox?,
        subY: Float?,
        supY: Float?,
        canvas: DrawScope,
        x: Float,
        y: Float,
    ) {
        // Each part uses the same centring formula, giving it equal margins on both sides within
        // maxWidth.
        val baseX = x + (maxWidth - base.width) / 2f
        base.draw(canvas, baseX, y + baseShift)

        if (subBox != null) {
            val subX = x + (maxWidth - subBox.width) / 2f
            subBox.draw(canvas, subX, y + (subY ?: 0f))
        }

        if (supBox != null) {
            val supX = x + (maxWidth - supBox.width) / 2f
            supBox.draw(canvas, supX, y + (supY ?: 0f))
        }
    }
}
