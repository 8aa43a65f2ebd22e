/*
 * Parses the length and colour values of node attributes.
 */
package math.glyph

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import math.style.TextStyle

public object MathValues {
    /** A point is 1/72 inch and a dp 1/160 inch. */
    private const val DP_PER_PT = 160f / 72f

    /** TeX's x-height as a share of the font size, when the style has no metrics. */
    private const val X_HEIGHT_RATIO = 0.431f

    private val lengthPattern = Regex("""^\s*(-?(?:\d+\.?\d*|\.\d+))\s*(px|pt|em|ex|dp|sp)?\s*$""")

    private val colorNames = mapOf(
        "black" to 0xFF000000, "white" to 0xFFFFFFFF, "red" to 0xFFFF0000, "green" to 0xFF008000,
        "blue" to 0xFF0000FF, "yellow" to 0xFFFFFF00, "cyan" to 0xFF00FFFF, "magenta" to 0xFFFF00FF,
        "gray" to 0xFF808080, "grey" to 0xFF808080, "orange" to 0xFFFFA500, "purple" to 0xFF800080,
        "brown" to 0xFFA52A2A, "pink" to 0xFFFFC0CB, "transparent" to 0x00000000,
    )

    /**
     * A length in px: px and bare numbers as they are, pt, dp and sp through [density], em and ex
     * from the style's font size. Text that is no length gives NaN, which no caller's check
     * accepts.
     */
    public fun parseLength(text: String, style: TextStyle, density: Density): Float {
        val match = lengthPattern.matchEntire(text) ?: return Float.NaN
        val value = match.groupValues[1].toFloat()
        val fontSize = with(density) { style.size.toPx() }
        return when (match.groupValues[2]) {
            "pt" -> with(density) { (value * DP_PER_PT).dp.toPx() }
            "dp" -> with(density) { value.dp.toPx() }
            "sp" -> with(density) { value.sp.toPx() }
            "em" -> value * fontSize
            "ex" -> value * (style.fontMetrics?.xHeight(fontSize) ?: (fontSize * X_HEIGHT_RATIO))
            else -> value
        }
    }

    /** #rgb, #rrggbb, #aarrggbb or a colour name (case ignored); null for anything else. */
    public fun parseColorValue(text: String): Color? {
        val value = text.trim().lowercase()
        if (!value.startsWith("#")) return colorNames[value]?.let { Color(it) }
        val hex = value.substring(1)
        if (hex.any { Character.digit(it, 16) < 0 }) return null
        return when (hex.length) {
            3 -> Color(0xFF000000 or hex.map { "$it$it" }.joinToString("").toLong(16))
            6 -> Color(0xFF000000 or hex.toLong(16))
            8 -> Color(hex.toLong(16))
            else -> null
        }
    }
}
