/*
 * Joins the node renderers: layout sends each node to the renderer that declares its class, with
 * callbacks that come back here, so nesting works at any depth and the cache serves every level.
 * Text-like nodes are measured glyphs, groups are rows, fractions are set here, tables, arrays and
 * stacks go to the renderer of Table, Matrix and RowNode, and laps, spaces and commands are plain
 * boxes. layoutRow sets a list of nodes on one baseline with HighlightComputer's inter-atom spacing;
 * rowBoxes gives HighlightComputer the same boxes and spaces.
 */
package app.layout.highlight

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.layout.AccentNodeLayout
import app.layout.FenceLayout
import app.layout.MathLayoutEngine
import app.layout.NodeLayout
import app.layout.NodeRenderer
import app.layout.OverlineRenderer
import app.layout.RadicalRenderer
import app.layout.ScriptLayout
import app.layout.ScriptPairRenderer
import app.layout.ScriptsLayout
import app.layout.StackLayout
import app.layout.TextNodeRenderer
import math.glyph.AxisMetrics
import math.glyph.DelimiterBuilder
import math.metrics.FontMetrics
import math.node.MathNode
import math.style.TextStyle
import math.style.withFractionSize
import math.style.withScaleKind
import math.style.withStyleKind
import kotlin.reflect.KClass

object NodeDispatcher {

    private val renderers: Map<KClass<out MathNode>, NodeRenderer> = listOf(
        FenceLayout(), StackLayout(), TextNodeRenderer(), OverlineRenderer(), MathLayoutEngine(),
        NodeLayout(), AccentNodeLayout(), RadicalRenderer(), ScriptLayout(), ScriptPairRenderer(),
        ScriptsLayout(),
    ).flatMap { renderer -> renderer.supportedNodes().map { it to renderer } }.toMap()

    fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        density: Density,
        cache: LayoutCache? = null,
    ): LayoutBox {
        // A box drawn with highlight colours is neither served from the cache nor put into it.
        val shared = cache?.takeIf { style.highlightMap?.isEmpty() != false }
        shared?.get(node, style)?.let { return it }
        val nodeStyle = style.highlightMap?.colorFor(node)?.let { style.copy(color = it) } ?: style
        val box = when (node) {
            is MathNode.TextNode -> DelimiterBuilder.layoutGlyph(node.text, nodeStyle, measurer, density = density)
            is MathNode.RawTextNode -> DelimiterBuilder.layoutGlyph(node.text, nodeStyle, measurer, density = density)
            is MathNode.OperatorNode -> DelimiterBuilder.layoutGlyph(node.symbol, nodeStyle, measurer, density = density)
            is MathNode.GroupNode -> layoutRow(node.children, nodeStyle, measurer, density, null, cache)
            is MathNode.ScriptNode -> layoutRow(node.content, nodeStyle, measurer, density, null, cache)
            is MathNode.LapNode -> layoutLap(layoutRow(node.children, nodeStyle, measurer, density, null, cache), node.lapType)
            is MathNode.FractionNode -> layoutFraction(node, nodeStyle, measurer, density, cache)
            is MathNode.TableNode -> layout(MathNode.Table(node.rows), nodeStyle, measurer, density, cache)
            is MathNode.ArrayNode -> layout(MathNode.Matrix(node.rows), nodeStyle, measurer, density, cache)
            is MathNode.StackNode -> layout(MathNode.RowNode(node.rows), nodeStyle, measurer, density, cache)
            is MathNode.SpaceNode -> LayoutBox(with(density) { nodeStyle.size.toPx() } * SPACE_EM, 0f, 0f) { _, _, _ -> }
            is MathNode.GlueNode, is MathNode.LineBreakNode,
            is MathNode.StyleCommand, is MathNode.SizeCommand -> LayoutBox.empty()
            else -> {
                val renderer = renderers[node::class]
                    ?: throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
                renderer.layout(
                    node, nodeStyle, measurer, density,
                    { child, childStyle -> layout(child, childStyle, measurer, density, cache) },
                    { children, childStyle -> layoutRow(children, childStyle, measurer, density, null, cache) },
                )
            }
        }
        shared?.put(node, style, box)
        return box
    }

    fun layoutRow(
        nodes: List<MathNode>,
        style: TextStyle,
        measurer: TextMeasurer,
        density: Density,
        hitTester: HitTester? = null,
        cache: LayoutCache? = null,
    ): LayoutBox {
        val (boxes, spacings) = rowBoxes(nodes, style, measurer, density, cache)
        val xs = FloatArray(nodes.size)
        var x = 0f
        for (i in nodes.indices) {
            xs[i] = x
            x += boxes[i].width + spacings[i]
        }
        val baseline = boxes.maxOfOrNull { it.depth } ?: 0f
        val height = baseline + (boxes.maxOfOrNull { it.height - it.depth } ?: 0f)
        for (i in nodes.indices) {
            hitTester?.addItem(nodes[i], xs[i], baseline - boxes[i].depth, boxes[i].width, boxes[i].height, boxes[i].depth)
        }
        return LayoutBox(x, height, baseline) { canvas, left, top ->
            for (i in boxes.indices) boxes[i].draw(canvas, left + xs[i], top + baseline - boxes[i].depth)
        }
    }

    /**
     * The boxes of a row and the space after each node, in px, as layoutRow sets them: each node
     * takes the style left by the commands before it, and its space is reckoned in that style.
     * Accents wait for NodeLayouter, which lays them out once the boxes after them are known.
     */
    internal fun rowBoxes(
        nodes: List<MathNode>,
        style: TextStyle,
        measurer: TextMeasurer,
        density: Density,
        cache: LayoutCache?,
    ): Pair<List<LayoutBox>, FloatArray> {
        val styles = ArrayList<TextStyle>(nodes.size)
        var current = style
        for (node in nodes) {
            current = when (node) {
                is MathNode.StyleCommand -> withStyleKind(current, node.kind)
                is MathNode.SizeCommand -> withScaleKind(current, node.kind)
                else -> current
            }
            styles.add(current)
        }
        val pending = nodes.indices.map { i ->
            if (nodes[i] is MathNode.Accent) null else layout(nodes[i], styles[i], measurer, density, cache)
        }
        val boxes = ArrayList<LayoutBox>(nodes.size)
        var start = 0
        while (start < nodes.size) {
            var end = start + 1
            while (end < nodes.size && styles[end] == styles[start]) end++
            boxes += NodeLayouter.layout(
                nodes.subList(start, end), pending.subList(start, end), styles[start], measurer, density, cache,
            )
            start = end
        }
        return boxes to HighlightComputer.spacingsOf(nodes, styles, density)
    }

    /**
     * The numerator centred over the denominator, both at fraction size, and between them a rule
     * one rule thickness thick across the wider, centred on the math axis and one rule thickness
     * clear of each.
     */
    private fun layoutFraction(
        node: MathNode.FractionNode,
        style: TextStyle,
        measurer: TextMeasurer,
        density: Density,
        cache: LayoutCache?,
    ): LayoutBox {
        val partStyle = withFractionSize(style)
        val numerator = layout(node.numerator, partStyle, measurer, density, cache)
        val denominator = layout(node.denominator, partStyle, measurer, density, cache)
        val rule = (style.fontMetrics ?: FontMetrics()).ruleThickness(with(density) { style.size.toPx() })
        val axis = AxisMetrics.axisHeight(density, style, measurer)
        val width = maxOf(numerator.width, denominator.width)
        val ruleTop = numerator.height + rule
        return LayoutBox(width, ruleTop + 2 * rule + denominator.height, ruleTop + rule / 2 + axis) { canvas, x, y ->
            numerator.draw(canvas, x + (width - numerator.width) / 2, y)
            canvas.drawRect(style.color, Offset(x, y + ruleTop), Size(width, rule))
            denominator.draw(canvas, x + (width - denominator.width) / 2, y + ruleTop + 2 * rule)
        }
    }

    /** Zero wide: LEFT draws the content to the left of the point, CENTER around it, RIGHT after it. */
    private fun layoutLap(content: LayoutBox, lapType: MathNode.LapNode.LapType): LayoutBox {
        val shift = when (lapType) {
            MathNode.LapNode.LapType.LEFT -> -content.width
            MathNode.LapNode.LapType.CENTER -> -content.width / 2f
            MathNode.LapNode.LapType.RIGHT -> 0f
        }
        return LayoutBox(0f, content.height, content.depth) { canvas, x, y -> content.draw(canvas, x + shift, y) }
    }

    /** A SpaceNode is a quarter em wide. */
    private const val SPACE_EM = 0.25f
}
