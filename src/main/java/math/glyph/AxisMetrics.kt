/*
 * The math axis: the height above the baseline on which fractions, matrices and stretched
 * delimiters are centred, taken as the middle of the minus sign's ink.
 */
package math.glyph

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import math.style.TextStyle
import math.style.toRenderer

public object AxisMetrics {
    /** TeX's axis height, as a share of the font size, when the style has no font bytes. */
    private const val AXIS_RATIO = 0.25f

    /** The axis height in px above the baseline. */
    public fun axisHeight(density: Density, style: TextStyle, measurer: TextMeasurer): Float {
        val fontSize = with(density) { style.size.toPx() }
        val bytes = style.font?.bytes0 ?: return fontSize * AXIS_RATIO
        val minus = measurer.measure(AnnotatedString("\u2212"), toRenderer(style))
        val weight = style.fontWeight?.weight ?: FontWeight.Normal.weight
        val ink = GlyphTable.glyphFor("\u2212", fontSize, bytes, minus.firstBaseline, weight)
            ?: return fontSize * AXIS_RATIO
        return ink.depth - ink.height / 2f
    }
}
