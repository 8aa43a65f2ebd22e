/*
 * Computes the size and baseline of several math node kinds and returns each as a LayoutBox that
 * carries a deferred draw closure. Every layout method first lays out the node's children through
 * the caller's layoutList callback, then wraps that box with padding, strokes, fills, an underline
 * or changed dimensions. Pixel metrics are computed once at layout time from the style size, dp
 * values and density, and are captured by the closure. The closure runs later with a canvas and a
 * top-left origin, drawing the child at an offset inside the outer box. The engine holds no state
 * between calls.
 */
package app.layout

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.util.Locale
import math.glyph.GlyphTable
import math.glyph.MathValues
import math.node.MathNode
import math.style.TextStyle
import math.style.toRenderer
import app.layout.highlight.LayoutBox
import kotlin.reflect.KClass

/**
 * Layout engine for advanced math constructs
 * 
 * Handles these node types:
 * - Fraction: Content padded and framed by a stroked rectangle
 * - Enclose: Border/background/notation strokes
 * - Style: Passes child dimensions and drawing through
 * - Decoration: Slot sized by its position relative to the baseline
 * - Phantom: Zero width, keeps the child's height
 * - Glyph: Thin box with the child's width, draws nothing
 * - Highlight: Background fill with an optional outline
 * - Group: Content or measured text, underlined in a fixed color
 */
class MathLayoutEngine : NodeRenderer {
    
    // ===== Node Support Declaration =====
    
    private val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.Fraction::class,
        MathNode.Enclose::class,
        MathNode.Style::class,
        MathNode.Decoration::class,
        MathNode.Phantom::class,
        MathNode.Glyph::class,
        MathNode.Highlight::class,
        MathNode.Group::class
    )
    
    /**
     * Must match the branches in layout: a type listed here without a branch there reaches the
     * else branch and throws IllegalArgumentException.
     */
    override fun supportedNodes(): Set<KClass<out MathNode>> = nodeTypes
    
    // ===== Main Dispatcher =====
    
    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        density: Density,
        layoutNode: (MathNode, TextStyle) -> LayoutBox,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Selects the handler by runtime type; any node type not handled below throws rather than
        // producing an empty box.
        return when (node) {
            is MathNode.Fraction -> layoutFraction(node, style, density, layoutList)
            is MathNode.Enclose -> layoutEnclose(node, style, density, layoutList)
            is MathNode.Style -> layoutStyle(node, style, layoutList)
            is MathNode.Decoration -> layoutDecoration(node, style, density, layoutList)
            is MathNode.Phantom -> layoutPhantom(node, style, layoutList)
            is MathNode.Glyph -> layoutGlyph(node, style, density, layoutList)
            is MathNode.Highlight -> layoutHighlight(node, style, density, layoutList)
            is MathNode.Group -> layoutGroup(node, style, density, measurer, layoutList)
            else -> throw IllegalArgumentException("Unsupported node type: ${node::class.simpleName}")
        }
    }
    
    // ===== Fraction Layout =====
    
    private fun layoutFraction(
        node: MathNode.Fraction,
        style: TextStyle,
        density: Density,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Lay out the children as a single list
        val child = layoutList(node.children, style)
        
        // Metrics in px
        val padding = with(density) { (style.size * 0.15f).toPx() }
        // At density 2 this stroke is 2px wide.
        val strokeWidth = with(density) { 1.dp.toPx() }
        
        // Calculate width and height
        val w = child.width + padding * 2
        // With 3px padding, a child 40 wide and 20 high becomes a 46x26 box.
        val h = child.height + padding * 2
        // The same child with a baseline of 15 gets an outer baseline of 18.
        val baseline = child.baseline + padding  // Child baseline shifted down by the padding
        
        // The child is drawn first and the frame after it. The stroke is centred on the box edge,
        // so half its width falls outside w by h.
        return LayoutBox(w, h, baseline) { canvas, x, y ->
            child.draw(canvas, x + padding, y + padding)
            canvas.drawRect(style.color, Offset(x, y), Size(w, h), style = Stroke(width = strokeWidth))
        }
    }
    
    // ===== Enclose Layout =====
    
    private fun layoutEnclose(
        node: MathNode.Enclose,
        style: TextStyle,
        density: Density,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        val child = layoutList(node.children, style)
        
        // Get border width: first token of the "border" attribute, if positive
        val defaultBorderWidth = with(density) { 1.dp.toPx() }
        // For a value like "2px dashed", only the text before the first space is parsed as the
        // width. A zero or negative result falls back to 1dp.
        val borderWidthPx = node.attributes["border"]?.substringBefore(' ')?.let {
            MathValues.parseLength(it, style, density).takeIf { w -> w > 0f }
        } ?: defaultBorderWidth
        
        // Only edge-drawing notations count as a frame. An enclose that has only strike notations
        // does not get the larger default padding.
        val hasFrame = node.notations.any {
            it in setOf(
                MathNode.Enclose.Notation.Box,
                MathNode.Enclose.Notation.RoundedBox,
                MathNode.Enclose.Notation.Circle,
                MathNode.Enclose.Notation.Left,
                MathNode.Enclose.Notation.Right,
                MathNode.Enclose.Notation.Top,
                MathNode.Enclose.Notation.Bottom
            )
        }
        // This checks only that the key is present. A value that cannot be parsed still counts as
        // a background and is later filled black by parseColor.
        val hasBackground = node.attributes["mathbackground"] != null
        
        // Get padding: explicit non-negative value, else derived from frame/background
        val padding = node.attributes["padding"]?.let { 
            // Precedence: an explicit non-negative padding wins, then 15% of the style size when
            // there is a frame or background, otherwise the border width. For example, a
            // strike-only node with a 2px default border gets 2px padding.
            MathValues.parseLength(it, style, density).takeIf { p -> p >= 0f }
        } ?: if (hasFrame || hasBackground) {
            with(density) { (style.size * 0.15f).toPx() }
        } else borderWidthPx
        
        val w = child.width + padding * 2
        val h = child.height + padding * 2
        val baseline = child.baseline + padding
        
        // An absent mathcolor uses the style colour, while an unparseable one becomes black.
        val fgColor = node.attributes["mathcolor"]?.let { parseColor(it) } ?: style.color
        val bgColor = node.attributes["mathbackground"]?.let { parseColor(it) }

        // The background is filled first and the child drawn over it. Notations are stroked last,
        // so they appear on top of the content.
        return LayoutBox(w, h, baseline) { canvas, x, y ->
            if (bgColor != null) {
                canvas.drawRect(bgColor, Offset(x, y), Size(w, h))
            }
            child.draw(canvas, x + padding, y + padding)

            val topLeft = Offset(x, y)
            val size = Size(w, h)
            val centerX = x + w / 2.0f
            val centerY = y + h / 2.0f

            // Second token of the "border" attribute selects the line style
            val borderStyle = node.attributes["border"]
                ?.split(Regex("\\s+"))
                ?.getOrNull(1)
                ?.lowercase(Locale.ROOT)
            // A dashed border of width 2px gives 8px dashes with 4px gaps, while dotted gives
            // equal 2px dashes and gaps. Any other or missing second token draws solid lines.
            val pathEffect = when (borderStyle) {
                "dashed" -> PathEffect.dashPathEffect(floatArrayOf(borderWidthPx * 4, borderWidthPx * 2))
                "dotted" -> PathEffect.dashPathEffect(floatArrayOf(borderWidthPx, borderWidthPx))
                else -> null
            }
            // Only Box, RoundedBox and Circle draw with this stroke. The single-line notations
            // pass just strokeWidth, so the dash style never applies to them.
            val stroke = Stroke(width = borderWidthPx, pathEffect = pathEffect)
            // Lines are inset by half their width so they stay inside the box
            val half = borderWidthPx / 2.0f

            // Notations are drawn in list order, and a repeated notation is drawn again.
            for (notation in node.notations) {
                when (notation) {
                    MathNode.Enclose.Notation.Box ->
                        canvas.drawRect(fgColor, topLeft, size, style = stroke)
                    // The corner radius is 18% of the full height, so h = 26 gives a radius of
                    // about 4.7px.
                    MathNode.Enclose.Notation.RoundedBox ->
                        canvas.drawRoundRect(
                            fgColor, topLeft, size,
                            CornerRadius(h * 0.18f, h * 0.18f),
                            style = stroke
                        )
                    MathNode.Enclose.Notation.Circle ->
                        canvas.drawOval(fgColor, topLeft, size, style = stroke)
                    // Shifting the line by half its width keeps the whole line inside the box
                    // instead of centring it on the edge.
                    MathNode.Enclose.Notation.Left ->
                        canvas.drawLine(
                            fgColor, Offset(x + half, y), Offset(x + half, y + h),
                            strokeWidth = borderWidthPx
                        )
                    MathNode.Enclose.Notation.Right ->
                        canvas.drawLine(
                            fgColor, Offset(x + w - half, y), Offset(x + w - half, y + h),
                            strokeWidth = borderWidthPx
                        )
                    MathNode.Enclose.Notation.Top ->
                        canvas.drawLine(
                            fgColor, Offset(x, y + half), Offset(x + w, y + half),
                            strokeWidth = borderWidthPx
                        )
                    MathNode.Enclose.Notation.Bottom ->
                        canvas.drawLine(
                            fgColor, Offset(x, y + h - half), Offset(x + w, y + h - half),
                            strokeWidth = borderWidthPx
                        )
                    // Both ends are inset by half the border width, and the line runs from the
                    // bottom-left to the top-right.
                    MathNode.Enclose.Notation.UpDiagonalStrike ->
                        canvas.drawLine(
                            fgColor, Offset(x + half, y + h - half), Offset(x + w - half, y + half),
                            strokeWidth = borderWidthPx
                        )
                    MathNode.Enclose.Notation.DownDiagonalStrike ->
                        canvas.drawLine(
                            fgColor, Offset(x + half, y + half), Offset(x + w - half, y + h - half),
                            strokeWidth = borderWidthPx
                        )
                    // The vertical strike runs through the horizontal centre of the padded box,
                    // not of the child alone.
                    MathNode.Enclose.Notation.VerticalStrike ->
                        canvas.drawLine(
                            fgColor, Offset(centerX, y + half), Offset(centerX, y + h - half),
                            strokeWidth = borderWidthPx
                        )
                    MathNode.Enclose.Notation.HorizontalStrike ->
                        canvas.drawLine(
                            fgColor, Offset(x + half, centerY), Offset(x + w - half, centerY),
                            strokeWidth = borderWidthPx
                        )
                    else -> {}
                }
            }
        }
    }
    
    // ===== Style Layout =====
    
    private fun layoutStyle(
        node: MathNode.Style,
        style: TextStyle,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Layout children as a list
        val child = layoutList(node.children, style)
        
        // Pass through dimensions and drawing
        return LayoutBox(child.width, child.height, child.baseline, draw = child.draw)
    }
    
    // ===== Decoration Layout =====
    
    private fun layoutDecoration(
        node: MathNode.Decoration,
        style: TextStyle,
        density: Density,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Every Decoration position lays out the child the same way and differs only in the
        // reported box and the drawing offset.
        val child = layoutList(node.children, style)
        
        // A minimum slot height of 1% of the style size, so a 20px size gives 0.2px.
        val slotHeight = with(density) { style.size.toPx() } * 0.01f  // Very thin
        
        // Extract baseline location for use in drawing closure
        val centerBaselineY = child.baseline
        // The child's depth below its baseline; for a child with height 20 and baseline 15 this is
        // 5.
        val childBelowBaseline = child.height - child.baseline
        
        return when (node.type) {
            // The box reports only the child's depth, here 5, with baseline 0. The child is
            // shifted up by its baseline so that its baseline sits on the slot's top edge and its
            // ascent extends above the box.
            MathNode.Decoration.Position.Top -> LayoutBox(
                width = child.width,
                height = childBelowBaseline.coerceAtLeast(slotHeight),
                depth = 0f
            ) { canvas, x, y ->
                // Child's baseline is `centerBaselineY` from the slot's top
                child.draw(canvas, x, y - centerBaselineY)
            }

            // The child is drawn exactly as for Top, but the box reports only the thin slot
            // height. Both the child's ascent above and its depth below lie outside the reported
            // box.
            MathNode.Decoration.Position.Bottom -> LayoutBox(
                width = child.width,
                height = slotHeight,
                depth = 0f
            ) { canvas, x, y ->
                // Position child at top of slot minus its baseline
                child.draw(canvas, x, y - child.baseline)
            }

            // The box reports only the ascent as its height and baseline. The child is drawn
            // unshifted, so its depth extends below the box.
            MathNode.Decoration.Position.Center -> LayoutBox(
                width = child.width,
                height = centerBaselineY.coerceAtLeast(slotHeight),
                depth = centerBaselineY
            ) { canvas, x, y ->
                child.draw(canvas, x, y)
            }
        }
    }
    
    // ===== Phantom Layout =====
    
    private fun layoutPhantom(
        node: MathNode.Phantom,
        style: TextStyle,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // The child is laid out only to obtain its height and baseline, and its draw closure is
        // never called.
        val child = layoutList(node.children, style)
        
        // With zero width the node adds vertical extent but no horizontal space.
        return LayoutBox(0f, child.height, child.baseline) { _, _, _ -> }
    }
    
    // ===== Glyph Layout =====
    
    private fun layoutGlyph(
        node: MathNode.Glyph,
        style: TextStyle,
        density: Density,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        val child = layoutList(node.children, style)
        
        // Very thin box with the child's width
        val height = with(density) { style.size.toPx() } * 0.01f
        // With a baseline of 0, the whole thin box lies below the baseline.
        val baseline = 0f

        return LayoutBox(child.width, height, baseline) { _, _, _ ->
            // Nothing to draw
        }
    }
    
    // ===== Highlight Layout =====
    
    private fun layoutHighlight(
        node: MathNode.Highlight,
        style: TextStyle,
        density: Density,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        val child = layoutList(node.children, style)
        
        // Metrics in px
        val padding = with(density) { (style.size * 0.15f).toPx() }
        val strokeWidth = with(density) { 1.dp.toPx() }
        val w = child.width + padding * 2
        val h = child.height + padding * 2
        val baseline = child.baseline + padding
        
        // The background is always parsed, and an unparseable value is filled black.
        val backgroundColor = parseColor(node.background)
        val foregroundColor = node.foreground?.let { parseColor(it) }

        // The fill, the optional outline and then the child are drawn in that order, so the child
        // stays visible above both.
        return LayoutBox(w, h, baseline) { canvas, x, y ->
            canvas.drawRect(backgroundColor, Offset(x, y), Size(w, h))
            if (foregroundColor != null) {
                // The outline uses the stroke centred on the box edge, so half of it falls outside
                // the padded box.
                canvas.drawRect(foregroundColor, Offset(x, y), Size(w, h), style = Stroke(width = strokeWidth))
            }
            child.draw(canvas, x + padding, y + padding)
        }
    }

    // ===== Group Layout =====

    private fun layoutGroup(
        node: MathNode.Group,
        style: TextStyle,
        density: Density,
        measurer: TextMeasurer,
        layoutList: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // This fixed colour replaces the style colour for the children or text and for the
        // underline.
        val fgColor = Color(0xFF0066CC)
        val groupStyle = style.copy(color = fgColor)

        // Non-empty children take precedence, and node.text is used only when there are none.
        val content = if (node.children.isNotEmpty()) {
            layoutList(node.children, groupStyle)
        } else {
            // No children: measure the node's text directly
            val textStyle = toRenderer(groupStyle)
            // The measured size is in whole pixels, and paintedBaseline gives the baseline from the
            // top of the text.
            val text = measurer.measure(AnnotatedString(node.text), textStyle)
            LayoutBox(
                width = text.size.width.toFloat(),
                height = text.size.height.toFloat(),
                depth = GlyphTable.paintedBaseline(text)
            ) { canvas, x, y ->
                canvas.drawText(text, topLeft = Offset(x, y))
            }
        }

        val contentHeight = content.height
        val underlineWidth = with(density) { 1.dp.toPx() }
        val underlineGap = with(density) { 1.dp.toPx() }
        // At density 2, a content height of 20 becomes 20 + 2 + 2 = 24.
        val totalHeight = contentHeight + underlineGap + underlineWidth

        // The baseline is unchanged, so the underline adds height only below the content.
        return LayoutBox(
            width = content.width,
            height = totalHeight,
            depth = content.baseline
        ) { canvas, x, y ->
            content.draw(canvas, x, y)
            // Underline below the content, separated by the gap
            val lineY = y + content.height + underlineGap
            // The line is centred on lineY, so half its width sits inside the gap and half below
            // it. It ends half a width above the bottom of totalHeight.
            canvas.drawLine(
                fgColor,
                Offset(x, lineY),
                Offset(x + content.width, lineY),
                strokeWidth = underlineWidth
            )
        }
    }

    // ===== Helper Functions =====
    
    private fun parseColor(colorStr: String): Color {
        // Any value that MathValues cannot parse becomes black instead of failing the layout.
        return MathValues.parseColorValue(colorStr) ?: Color.Black
    }
}
