/*
 * Finds the foreground colour that each node takes from the MathNode.Highlight around it. The map
 * is keyed by node identity, so an equal node outside the highlight keeps its own colour.
 */
package app.layout.highlight

import androidx.compose.ui.graphics.Color
import math.glyph.MathValues
import math.node.MathNode
import java.util.IdentityHashMap

/** The per-node colours that a style carries while a row is laid out. */
class NodeHighlights(private val colorMap: Map<MathNode, Color>) {
    /**
     * When the map comes from ColorMapBuilder.build, keys are compared by identity, so an equal
     * but separate node gets null.
     */
    fun colorFor(node: MathNode): Color? = colorMap[node]

    /**
     * NodeDispatcher reads and writes its layout cache only when this is true or the style has no
     * map.
     */
    fun isEmpty(): Boolean = colorMap.isEmpty()
}

object ColorMapBuilder {

    /** The innermost highlight with a parseable foreground wins for the nodes inside it. */
    fun build(nodes: List<MathNode>): Map<MathNode, Color> {
        // Identity keys let two equal nodes in different places carry different colours.
        val result = IdentityHashMap<MathNode, Color>()
        // Each top-level node starts with no inherited colour.
        nodes.forEach { visit(it, null, result) }
        return result
    }

    /**
     * The walk is pre-order. Each node receives the colour in force above it, and it passes on
     * either that colour or its own highlight's colour. The recursion is as deep as the nesting.
     */
    private fun visit(node: MathNode, inherited: Color?, result: MutableMap<MathNode, Color>) {
        val color = if (node is MathNode.Highlight) {
            // A highlight with no foreground, or one that does not parse, passes on the outer
            // colour instead; for example, "#12" has two hex digits, parseColorValue returns null
            // for it, and the inherited colour stays.
            node.foreground?.let { MathValues.parseColorValue(it) } ?: inherited
        } else {
            inherited
        }
        // Nodes under no highlight get no entry, so colorFor returns null for them and they keep
        // the style's colour. A Highlight node is itself given the colour it sets.
        if (color != null) result[node] = color
        partsOf(node).forEach { visit(it, color, result) }
    }

    /**
     * These are the child nodes the walk descends into. Types that fall to else are treated as
     * leaves, so no colour reaches anything inside them. listOfNotNull skips absent scripts and
     * indexes, and AlternatingScripts contributes only the second element of each pair.
     */
    private fun partsOf(node: MathNode): List<MathNode> = when (node) {
        is MathNode.GroupNode -> node.children
        is MathNode.OverlineNode -> listOf(node.body)
        is MathNode.RadicalNode -> listOfNotNull(node.radicand, node.index)
        is MathNode.FractionNode -> listOf(node.numerator, node.denominator)
        is MathNode.SuperscriptNode -> listOf(node.base, node.superscript)
        is MathNode.SubscriptNode -> listOf(node.base, node.script)
        is MathNode.ScriptNode -> node.content
        is MathNode.ScriptNode2 -> listOfNotNull(node.base, node.subscript, node.superscript)
        is MathNode.PreAndPostScripts -> listOfNotNull(node.base, node.postSub, node.postSup, node.preSub, node.preSup)
        is MathNode.AlternatingScripts -> listOf(node.base) + node.scripts.map { it.second }
        is MathNode.SubSuperscripts -> listOfNotNull(node.base, node.sup, node.sub)
        is MathNode.FencedNode -> listOf(node.body)
        is MathNode.RowNode -> node.children
        is MathNode.Fraction -> node.children
        is MathNode.Style -> node.children
        is MathNode.Phantom -> node.children
        is MathNode.Glyph -> node.children
        is MathNode.Enclose -> node.children
        is MathNode.Decoration -> node.children
        is MathNode.Highlight -> node.children
        is MathNode.Group -> node.children
        is MathNode.Delimited -> node.rows.flatten()
        is MathNode.Matrix -> node.rows.flatten()
        is MathNode.Table -> node.rows.flatten()
        is MathNode.Cases -> node.pairs.flatMap { listOf(it.first, it.second) }
        is MathNode.Aligned -> node.rows.flatten()
        is MathNode.AlignedBlock -> node.rows.flatten()
        is MathNode.Stacked -> node.rows.flatten()
        is MathNode.Row -> node.children
        is MathNode.ChildList -> node.children
        is MathNode.SpannedCell -> node.content
        is MathNode.Accent -> listOfNotNull(node.upper, node.lower)
        is MathNode.LapNode -> node.children
        is MathNode.TableNode -> node.children
        is MathNode.ArrayNode -> node.children
        is MathNode.StackNode -> node.children
        else -> emptyList()
    }
}
