/*
 * Builds and paints a formula with highlighted regions. layoutHighlights lays out the row with a
 * colour map built from the nodes, adds padding proportional to the font size, and resolves the
 * specs into rectangles. drawHighlights then paints an optional background, each highlight fill
 * and outline shifted by the padding, and finally the formula. Layout must come first, because
 * drawing reads only the stored HighlightLayout.
 */
package app.layout.highlight

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.glyph.GlyphTable
import math.node.MathNode
import math.style.HighlightSpec
import math.style.TextStyle

object HighlightDrawer {

    fun layoutHighlights(
        nodes: List<MathNode>,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        highlights: List<HighlightSpec> = emptyList(),
        hitTester: HitTester? = null,
        cache: LayoutCache? = null,
    ): HighlightLayout {
        GlyphTable.load()
        val colorMap = ColorMapBuilder.build(nodes)
        val box = NodeDispatcher.layoutRow(
            nodes, style.copy(highlightMap = NodeHighlights(colorMap)),
            measurer, context, hitTester, cache,
        )
        val fontSizePx = with(context) { style.size.toPx() }
        // With a 20 px font, paddingX is 3 and paddingY is 2, so a 100 by 30 box totals 106 by 34.
        val paddingX = fontSizePx * 0.15f
        val paddingY = fontSizePx * 0.10f
        val totalWidth = box.width + paddingX * 2
        val totalHeight = box.height + paddingY * 2

        // With no specs the computer is not called, so no second layout pass of the row runs.
        val resolved = if (highlights.isEmpty()) {
            emptyList()
        } else {
            HighlightComputer.computeHighlights(
                nodes, highlights, style, measurer, context, box, cache,
            )
        }

        return HighlightLayout(
            box = box,
            paddingX = paddingX,
            paddingY = paddingY,
            totalWidth = totalWidth,
            totalHeight = totalHeight,
            highlights = resolved,
        )
    }

    fun drawHighlights(
        canvas: DrawScope,
        layout: HighlightLayout,
        backgroundColor: Color,
    ) {
        val px = layout.paddingX
        val py = layout.paddingY

        // Filling is skipped when the colour is Color.Unspecified or Color.Transparent.
        if (backgroundColor != Color.Unspecified && backgroundColor != Color.Transparent) {
            canvas.drawRect(backgroundColor)
        }

        for ((rect, spec) in layout.highlights) {
            val rx = rect.x + px
            val ry = rect.y + py
            canvas.drawRect(
                color = spec.color,
                topLeft = Offset(rx, ry),
                size = Size(rect.width, rect.height),
            )
            val outline = spec.outline
            if (outline != null) {
                canvas.drawRect(
                    color = outline,
                    topLeft = Offset(rx, ry),
                    size = Size(rect.width, rect.height),
                    style = Stroke(1f),
                )
            }
        }

        // The formula is drawn last, at the same padding offset, so the highlight fills sit behind
        // its glyphs.
        layout.box.draw(canvas, px, py)
    }
}
