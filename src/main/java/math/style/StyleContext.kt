/*
 * What buildStyle starts from: where the colour comes from, the font size and the script scales.
 */
package math.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit

public data class StyleContext(
    val source: StyleSource,
    val mode: TextUnit,
    val script: ScriptScales = ScriptScales(),
)

/** The colour a style resolves to. */
public data class StyleResult(val color: Color)

public sealed class StyleSource {
    /** The theme's own colours, light text on dark or dark text on light. */
    public object Resolved : StyleSource() {
        fun dark(): StyleResult = StyleResult(Color(0xFFEEEEEE))
        fun light(): StyleResult = StyleResult(Color(0xFF111111))
    }

    /** A result given by the caller, used whatever the theme. */
    public data class Explicit(val result: StyleResult) : StyleSource()
}

/** Which alphabet face a style draws with. */
public enum class ColorMode { DEFAULT, BLACKBOARD_BOLD, CALLIGRAPHIC, FRAKTUR, SCRIPT }

/**
 * The fonts of a style: font0..font4 are the size levels (0 = the main face, 1 = text operators,
 * 2 = display operators, up to 4), with the font bytes of each level; the alphabet faces are
 * optional.
 */
public class FontSpec(
    val font0: FontFamily,
    val font1: FontFamily,
    val font2: FontFamily,
    val font3: FontFamily,
    val font4: FontFamily,
    val bytes0: ByteArray,
    val bytes1: ByteArray,
    val bytes2: ByteArray,
    val bytes3: ByteArray,
    val bytes4: ByteArray,
    val bold: FontFamily? = null,
    val italic: FontFamily? = null,
    val blackboardBold: FontFamily? = null,
    val calligraphic: FontFamily? = null,
    val fraktur: FontFamily? = null,
    val script: FontFamily? = null,
)

/**
 * One highlight: a range of top-level node indices, or, when range is null, a text query; filled
 * with color and optionally outlined.
 */
public data class HighlightSpec(
    val range: IntRange? = null,
    val query: String? = null,
    val color: Color,
    val outline: Color? = null,
)
