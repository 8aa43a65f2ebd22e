/*
 * Named font colours: withNamedFont gives a style the colour a name stands for.
 */
package math.glyph

import androidx.compose.ui.graphics.Color

public object GlyphFonts {
    /** The colour [name] stands for, as MathValues reads colour names and #hex values; else null. */
    public fun lookup(name: String): Color? = MathValues.parseColorValue(name)
}
