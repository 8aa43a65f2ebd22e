/*
 * Enumerates the ten math font variants, from ROMAN to SCRIPT.
 */
package math.glyph

/** Math font variants. */
public enum class FontVariant {
    ROMAN,
    MATH_ITALIC,
    SYMBOL,
    EXTENSION,
    SANS_SERIF,
    MONOSPACE,
    BLACKBOARD_BOLD,
    CALLIGRAPHIC,
    FRAKTUR,
    SCRIPT,
}
