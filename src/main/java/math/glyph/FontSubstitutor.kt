/*
 * Picks the text and style that a delimiter is measured and drawn with.
 */
package math.glyph

import math.style.FontSpec
import math.style.TextStyle

public object FontSubstitutor {
    /** The size-level faces hold angle brackets at U+27E8/U+27E9 and have no '<' or '>'. */
    private val sizeLevelForms = mapOf('<' to '\u27E8', '>' to '\u27E9')

    /** [text] as the faces of [spec] hold it; without a FontSpec it stays as it is. */
    public fun substitute(text: String, spec: FontSpec?): String =
        if (spec == null) text else text.map { sizeLevelForms[it] ?: it }.joinToString("")

    /**
     * The style [text] is drawn in outside the size levels: the level-0 face of the style's
     * FontSpec, when it has one, at [factor] times the style's size.
     */
    public fun scaled(style: TextStyle, @Suppress("UNUSED_PARAMETER") text: String, factor: Float = 1f): TextStyle =
        style.copy(size = style.size * factor, defaultFont = style.font?.font0 ?: style.defaultFont)
}
