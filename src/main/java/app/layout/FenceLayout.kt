/*
 * Lays out a FencedNode either as its body alone or as the body between "(" and ")" text boxes. In
 * both cases the content is indented by 1.5 em from the box's left edge. The body and the parens
 * are laid out through layoutNode. The returned draw lambda places them left to right using the
 * captured boxes.
 */
package app.layout

import app.layout.highlight.LayoutBox
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.node.MathNode
import math.style.TextStyle
import kotlin.reflect.KClass

/**
 * NodeRenderer for FencedNode — parenthesized groups and fences.
 *
 * Handles MathNode.FencedNode rendering:
 * - Bare fence (isBare=true): renders body only, no parens
 * - Normal fence: wraps body with ( ) parentheses
 *
 * Design:
 * - Handles only MathNode.FencedNode
 * - Both forms are shifted right by an offset of 1.5em
 * - Normal fence: open paren, body and close paren share a common baseline
 */
class FenceLayout : NodeRenderer {
    override fun supportedNodes(): Set<KClass<out MathNode>> =
        setOf(MathNode.FencedNode::class)

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutNode: (MathNode, TextStyle) -> LayoutBox,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox,
    ): LayoutBox {
        val fencedNode = node as MathNode.FencedNode

        // Empty bare fence renders nothing.
        if (fencedNode.isBare && fencedNode.body.children.isEmpty()) {
            return LayoutBox(width = 0f, height = 0f, depth = 0f, draw = { _, _, _ -> })
        }

        // Layout the body content
        val bodyLayout = layoutNode(fencedNode.body, style)

        // Offset for parens and bare-fence separation
        val em = with(context) { style.size.toPx() }
        // With em = 20 the leading offset is 30, and it is added to the width in both branches.
        val fenceOffset = em * 1.5f

        return if (fencedNode.isBare) {
            // Bare fence: no parentheses, just offset the body
            LayoutBox(
                width = fenceOffset + bodyLayout.width,
                height = bodyLayout.height,
                depth = bodyLayout.depth,
                draw = { canvas, x, y ->
                    bodyLayout.draw(canvas, x + fenceOffset, y)
                }
            )
        } else {
            // Normal fence: wrap body with parentheses
            // Layout open and close parens from text nodes
            val openLayout = layoutNode(MathNode.TextNode("("), style)
            val closeLayout = layoutNode(MathNode.TextNode(")"), style)

            // Compute maximum depth and height for proper baseline alignment
            val maxDepth = maxOf(openLayout.depth, bodyLayout.depth, closeLayout.depth)
            val maxHeight = maxOf(
                openLayout.height - openLayout.depth,
                bodyLayout.height - bodyLayout.depth,
                closeLayout.height - closeLayout.depth
            )

            LayoutBox(
                width = fenceOffset + openLayout.width + bodyLayout.width + closeLayout.width,
                height = maxDepth + maxHeight,
                depth = maxDepth,
                draw = { canvas, x, y ->
                    // Position open paren (aligned to depth from top)
                    openLayout.draw(canvas, x + fenceOffset, y + maxDepth - openLayout.depth)

                    // Position body (aligned to depth from top)
                    bodyLayout.draw(
                        canvas,
                        x + fenceOffset + openLayout.width,
                        y + maxDepth - bodyLayout.depth
                    )

                    // Position close paren (aligned to depth from top)
                    closeLayout.draw(
                        canvas,
                        x + fenceOffset + openLayout.width + bodyLayout.width,
                        y + maxDepth - closeLayout.depth
                    )
                }
            )
        }
    }
}
