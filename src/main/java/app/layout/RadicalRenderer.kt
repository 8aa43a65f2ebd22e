/*
 * Lays out a square root from three parts: an optional index at script-script size, a radicand at
 * the current style, and a √ delimiter that DelimiterBuilder stretches to cover the radicand, a
 * gap and a rule. layout gathers the child boxes and metrics. arrangeRadical turns them into
 * offsets and the outer size. The returned box's draw lambda calls drawRadical to paint the index,
 * symbol, rule and radicand in that order. Metrics come from style.fontMetrics and fall back to
 * fixed fractions of the font size.
 */
package app.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.layout.highlight.LayoutBox
import math.glyph.DelimiterBuilder
import math.node.MathNode
import math.style.DisplayStyle
import math.style.TextStyle
import kotlin.math.max
import kotlin.reflect.KClass

/**
 * Renderer for radical (square root) nodes
 */
class RadicalRenderer : NodeRenderer {
    private val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.RadicalNode::class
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
        val radical = node as MathNode.RadicalNode

        // Create style for radicand (default size)
        val radicandStyle = style

        // Create style for index (script size)
        val indexStyle = style.copy(
            size = style.size * (DisplayStyle.SCRIPT_SCRIPT.scale / style.displayStyle.scale),
            displayStyle = DisplayStyle.SCRIPT_SCRIPT
        )

        // Layout components
        val radicandBox = layoutChildren(listOf(radical.radicand), radicandStyle)
        // The index size is scaled by SCRIPT_SCRIPT's scale relative to the current display
        // style's scale, so an already reduced style is not shrunk twice; with no index, indexBox
        // is null and its width and height count as 0 below.
        val indexBox = radical.index?.let { layoutChildren(listOf(it), indexStyle) }

        // Extract font metrics
        val fontSize = with(context) { style.size.toPx() }
        val fm = style.fontMetrics
        val ruleThickness = fm?.ruleThickness(fontSize) ?: (fontSize * 0.04f)

        // Gap between the rule and the radicand; display style uses a larger fallback
        val lineGap = if (style.displayStyle == DisplayStyle.DISPLAY) {
            // Without metrics at a 20 px font: the rule is 0.8 px, the display gap is 0.8 + 2.155
            // = 2.955 px, and the text gap is 1.25 × 0.8 = 1.0 px.
            fm?.displayRadicalGap(fontSize) ?: (ruleThickness + fontSize * 0.431f / 4f)
        } else {
            fm?.textRadicalGap(fontSize) ?: (ruleThickness * 1.25f)
        }

        val desiredHeight = radicandBox.height + lineGap + ruleThickness

        // Create radical symbol using DelimiterBuilder
        val radicalBox = DelimiterBuilder.layoutDelimiter(
            text = "√",
            style = style,
            measurer = measurer,
            targetSize = desiredHeight,
            density = context
        )

        return arrangeRadical(
            radicalBox, radicandBox, indexBox,
            ruleThickness, fontSize, style, desiredHeight
        )
    }

    @Suppress("LongParameterList")
    private fun arrangeRadical(
        radicalBox: LayoutBox,
        radicandBox: LayoutBox,
        indexBox: LayoutBox?,
        ruleThickness: Float,
        fontSize: Float,
        style: TextStyle,
        desiredHeight: Float
    ): LayoutBox {
        // The layout height is at least desiredHeight, or the radical symbol's
        // height if that is taller. Radical and radicand are aligned to that top.
        val supHeight = maxOf(desiredHeight, radicalBox.height)
        val radYOffset = supHeight - radicalBox.height
        // Both offsets put the bottom of the symbol and of the radicand at supHeight, so the
        // shorter one is pushed down; e.g. desiredHeight 30, a symbol 34 high and a radicand 20
        // high give supHeight 34, radYOffset 0 and radicandYOffset 14.
        val radicandYOffset = supHeight - radicandBox.height

        val radicandXOffset = radicalBox.width + fontSize * 0.08f
        val totalWidth = radicandXOffset + radicandBox.width + fontSize * 0.05f

        // Place the index over the left half of the radical, with its position
        // taken relative to the top of the radical.
        val idxX = max(0f, (radicalBox.width * 0.5f) - (indexBox?.width ?: 0f))
        // The index's right edge sits at the symbol's midpoint, clamped so it does not pass the
        // left edge. Its top is supHeight × 0.3 minus its height, and any negative part becomes
        // idxShift, which lifts everything else. E.g. supHeight 34 with an index 15 high: idxY is
        // −4.8 and idxShift is 4.8, so the index draws at the box top.
        val idxY = (supHeight * 0.3f) - (indexBox?.height ?: 0f)
        val idxShift = max(0f, -idxY)

        // Expand the total height if the index pushes above the standard radical top.
        val totalHeight = supHeight + idxShift
        val totalDepth = idxShift + radicandYOffset + radicandBox.depth

        return LayoutBox(
            width = totalWidth,
            height = totalHeight,
            depth = totalDepth,
            draw = { canvas, x, y ->
                drawRadical(
                    indexBox, idxX, idxShift, idxY,
                    radicalBox, radYOffset, style, fontSize,
                    totalWidth, ruleThickness, radicandBox,
                    radicandXOffset, radicandYOffset,
                    canvas, x, y
                )
            }
        )
    }

    @Suppress("LongParameterList")
    private fun drawRadical(
        indexBox: LayoutBox?,
        idxX: Float,
        idxShift: Float,
        idxY: Float,
        radicalBox: LayoutBox,
        radYOffset: Float,
        style: TextStyle,
        fontSize: Float,
        totalWidth: Float,
        ruleThickness: Float,
        radicandBox: LayoutBox,
        radicandXOffset: Float,
        radicandYOffset: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // Render index if present
        indexBox?.draw(canvas, x + idxX, y + idxShift + idxY)

        // The symbol and the rule share y + idxShift + radYOffset, so the rule meets the top of
        // the √; it starts 2% of the font size inside the symbol's width, so the two join without
        // a gap.
        radicalBox.draw(canvas, x, y + idxShift + radYOffset)

        canvas.drawLine(
            style.color,
            Offset(x + radicalBox.width - fontSize * 0.02f, y + idxShift + radYOffset),
            Offset(x + totalWidth, y + idxShift + radYOffset),
            ruleThickness
        )

        // Render radicand below the rule
        radicandBox.draw(canvas, x + radicandXOffset, y + idxShift + radicandYOffset)
    }
}
