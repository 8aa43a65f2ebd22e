/*
 * Lays out delimiters and single glyphs as LayoutBox values whose lambdas draw later at a given x
 * and y. layoutDelimiter sends vertical bars to layoutDelimiterSized, which sizes them through
 * computeDelimiterShape and draws plain lines. Other text goes through layoutGlyph once per size
 * level until a level is tall enough.
 */
package math.glyph

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import app.layout.highlight.LayoutBox
import math.style.FontSpec
import math.style.TextStyle
import math.style.toRenderer

/**
 * Builds stretchable delimiters and measured glyph boxes.
 *
 * Vertical bars (U+007C, U+2016, U+2223, U+2225) are drawn as one or two
 * stacked lines; other delimiters try the font's size levels in order.
 */
public object DelimiterBuilder {

    /**
     * Keeps one level's font and byte selectors together, so both always read the same FontSpec
     * slot.
     */
    private data class SizeLevel(
        val font: (FontSpec) -> FontFamily,
        val bytes: (FontSpec) -> ByteArray,
    )

    /**
     * Tried in index order; the scale-up fallback also draws with bytes4.
     */
    private val sizeLevels: List<SizeLevel> = listOf(
        SizeLevel({ it.font0 }, { it.bytes0 }),
        SizeLevel({ it.font1 }, { it.bytes1 }),
        SizeLevel({ it.font2 }, { it.bytes2 }),
        SizeLevel({ it.font3 }, { it.bytes3 }),
        SizeLevel({ it.font4 }, { it.bytes4 }),
    )

    /**
     * Lays out [text] as a delimiter, trying the size levels in order until
     * its height reaches [targetSize]; a target of zero or less takes the
     * first level. If no level is tall enough, the last one is scaled up.
     */
    public fun layoutDelimiter(
        text: String,
        style: TextStyle,
        measurer: TextMeasurer,
        targetSize: Float,
        density: Density?
    ): LayoutBox {
        if (text.isEmpty()) return LayoutBox.empty()

        val stacked = layoutDelimiterSized(text, style, measurer, targetSize, density)
        if (stacked != null) return stacked

        // Only this path substitutes text, since bars use the raw text. Without a FontSpec there
        // are no levels, so the glyph is measured once with FontSubstitutor.scaled and no bytes.
        val str = FontSubstitutor.substitute(text, style.font)
        val spec = style.font
            ?: return layoutGlyph(str, FontSubstitutor.scaled(style, text), measurer, null, density)

        var last = LayoutBox.empty()
        var layer: TextStyle = style

        for (level in sizeLevels) {
            val font = level.font(spec)
            // Each level copies the original style, not the previous layer, and swaps only
            // fontWeight, fontStyle and defaultFont.
            layer = style.copy(fontWeight = FontWeight.Normal, fontStyle = FontStyle.Normal, defaultFont = font)
            val box = layoutGlyph(str, layer, measurer, level.bytes(spec), density)
            last = box
            // A target of 40 against level heights 20, 35 and 48 stops at the third level.
            if (targetSize <= 0f || box.height >= targetSize) return box
        }

        // A zero-height last box is returned as is, which also keeps the next step from dividing
        // by zero.
        if (last.height <= 0f) return last
        // The last level is enlarged by the missing ratio: a target of 60 over a height of 40
        // multiplies the font size by 1.5.
        val factor = targetSize / last.height
        return layoutGlyph(str, layer.copy(size = style.size * factor), measurer, spec.bytes4, density)
    }

    /**
     * Lays out a vertical bar delimiter as stacked lines spanning at least
     * [targetSize]; zero or less keeps the glyph's own height.
     *
     * @return null if [text] is not a vertical bar.
     */
    public fun layoutDelimiterSized(
        text: String,
        style: TextStyle,
        measurer: TextMeasurer,
        targetSize: Float,
        density: Density?
    ): LayoutBox? {
        // Returning null tells layoutDelimiter to use size levels instead.
        val count = stackCountOf(text) ?: return null

        val scaledStyle = FontSubstitutor.scaled(style, text, 1.0f)
        val spec = style.font
        val glyph = layoutGlyph(text, scaledStyle, measurer, spec?.bytes0, density)
        val fontSize = if (density != null) with(density) { style.size.toPx() } else style.size.value
        // Thickness falls back to 4% of the font size, for example 0.8 at size 20.
        val thickness = style.fontMetrics?.ruleThickness(fontSize) ?: (fontSize * 0.04f)
        val targetHeight = if (targetSize > 0) targetSize else glyph.height
        val shape = computeDelimiterShape(count, glyph.width, targetHeight, fontSize, thickness)

        // The third argument, where layoutGlyph puts the baseline, is half the height, which
        // centres the bars on it.
        return LayoutBox(shape.width, shape.height, shape.height / 2f) { c, x, y ->
            drawStackedGlyphs(shape, style, c, x, y)
        }
    }

    public fun computeDelimiterShape(
        count: Int,
        glyphWidth: Float,
        targetHeight: Float,
        fontSize: Float,
        thickness: Float
    ): DelimiterShape {
        // Any count other than 1 or 2 throws IllegalArgumentException.
        require(count == 1 || count == 2)

        // For example, count 2, fontSize 20, thickness 0.8 and glyphWidth 5 give gap 3.9, width
        // max(5, 4.7) = 5 and offsets 0.55 and 4.45 around the centre 2.5.
        val gap = thickness + fontSize * 0.155f
        val width = maxOf(glyphWidth, if (count == 1) thickness else gap + thickness)
        val center = width / 2f
        val offsets: List<Float> = if (count == 1) listOf(center)
        else listOf(center - gap / 2f, center + gap / 2f)

        return DelimiterShape(width, targetHeight.coerceAtLeast(thickness), thickness, offsets)
    }

    private fun stackCountOf(text: String): Int? = when (text) {
        "|" -> 1
        "‖" -> 2
        "∣" -> 1
        "∥" -> 2
        else -> null
    }

    public fun layoutGlyph(
        text: String,
        style: TextStyle,
        measurer: TextMeasurer,
        bytes: ByteArray? = null,
        density: Density? = null
    ): LayoutBox {
        val measured = measurer.measure(AnnotatedString(text), toRenderer(style))
        val fontSize = if (density != null) with(density) { style.size.toPx() } else style.size.value
        val weight = style.fontWeight?.weight ?: FontWeight.Normal.weight

        // Glyph data is read only when bytes are given. Otherwise height comes from the measured
        // size, the baseline is the one drawText paints on and the draw shift is zero.
        val baseline = GlyphTable.paintedBaseline(measured)
        val glyph: GlyphSource? = if (bytes != null) GlyphTable.glyphFor(text, fontSize, bytes, baseline, weight) else null
        val topOffset = glyph?.topOffset ?: 0f
        val width = measured.size.width.toFloat()
        val height = glyph?.height ?: measured.size.height.toFloat()

        return LayoutBox(width, height, glyph?.depth ?: baseline) { c, x, y -> drawGlyph(measured, topOffset, c, x, y) }
    }

    private fun drawStackedGlyphs(
        shape: DelimiterShape,
        style: TextStyle,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        for (offset in shape.offsets) {
            canvas.drawLine(style.color, Offset(x + offset, y), Offset(x + offset, y + shape.height), shape.thickness)
        }
    }

    private fun drawGlyph(measured: TextLayoutResult, topOffset: Float, canvas: DrawScope, x: Float, y: Float) {
        // Shifts the draw position up by the gap above the ink, which is zero when no glyph data was found.
        canvas.drawText(measured, topLeft = Offset(x, y - topOffset))
    }
}
