/*
 * Turns symbol and parenthesized nodes into plain text nodes and hands them back to the shared
 * layoutChild callback, so all measuring happens wherever TextNode is dispatched. Before
 * conversion, the style's optional textMapper rewrites the string; without a mapper the raw value
 * is used.
 */
package app.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.layout.highlight.LayoutBox
import math.node.MathNode
import math.style.TextStyle
import kotlin.reflect.KClass

/**
 * Renderer for text, symbols, and parenthesized nodes
 */
class TextNodeRenderer : NodeRenderer {
    private val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.SymbolNode::class,
        MathNode.ParenthesizedNode::class
    )

    override fun supportedNodes(): Set<KClass<out MathNode>> = nodeTypes

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Dispatch mirrors nodeTypes; any other node that reaches this renderer throws
        // IllegalArgumentException naming its class.
        return when (node) {
            is MathNode.SymbolNode -> layoutText(node, style, layoutChild)
            is MathNode.ParenthesizedNode -> layoutParenthesized(node, style, layoutChild)
            else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
        }
    }

    private fun layoutText(
        node: MathNode.SymbolNode,
        style: TextStyle,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Apply the style's text mapping first, if any
        val transformed = style.textMapper?.map(node.value) ?: node.value

        // Convert string to TextNode and delegate to current layout implementation
        val textNode = MathNode.TextNode(transformed)
        // TextNode is not in nodeTypes, so the caller has to route it to a different renderer, or
        // this call would land back here and throw.
        return layoutChild(textNode, style)
    }

    private fun layoutParenthesized(
        node: MathNode.ParenthesizedNode,
        style: TextStyle,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Apply transformations to parenthesized content
        val transformedContent = style.textMapper?.map(node.content) ?: node.content

        // Convert to text node with parentheses
        val textNode = MathNode.TextNode("(" + transformedContent + ")")
        // Parentheses are added after mapping, so the mapper only ever sees the inner content and
        // never rewrites the brackets.
        return layoutChild(textNode, style)
    }

}
