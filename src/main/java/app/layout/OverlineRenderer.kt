/*
 * Lays out an overline node by laying out its body once through layoutChild and returning a box
 * with exactly the body's width, height and depth, so the added stroke never changes the
 * surrounding layout. The draw lambda paints the body first and then the stroke over it, in the
 * style's color, 1.5 dp thick after conversion with the given Density.
 */
package app.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.layout.highlight.LayoutBox
import math.node.MathNode
import math.style.TextStyle
import kotlin.reflect.KClass

/**
 * Renderer for overline nodes: draws the body with a horizontal stroke above it.
 */
class OverlineRenderer : NodeRenderer {
    private val nodeTypes: Set<KClass<out MathNode>> = setOf(MathNode.OverlineNode::class)

    override fun supportedNodes(): Set<KClass<out MathNode>> = nodeTypes

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        val overlineNode = node as MathNode.OverlineNode

        val bodyBox = layoutChild(overlineNode.body, style)
        val thickness = with(context) { 1.5f.dp.toPx() }
        // The stroke is inset by 10% of the body width at each end; for a 100 px body it runs from
        // x+10 to x+90 along the top of the box.
        val overX = bodyBox.width * 0.10f

        return LayoutBox(
            width = bodyBox.width,
            height = bodyBox.height,
            depth = bodyBox.depth,
            draw = { canvas, x, y ->
                bodyBox.draw(canvas, x, y)
                canvas.drawLine(
                    style.color,
                    Offset(x + overX, y + thickness / 2f),
                    Offset(x + bodyBox.width - overX, y + thickness / 2f),
                    thickness
                )
            }
        )
    }
}
