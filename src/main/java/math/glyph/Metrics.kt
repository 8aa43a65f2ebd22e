/*
 * Holds a glyph's ascent, descent and ink width; totalHeight sums only ascent and descent.
 */
package math.glyph

/** Vertical extents of a rendered glyph. */
public class Metrics(
    /** Height above the baseline */
    public val ascent: Float,
    /** Depth below the baseline */
    private val descent: Float,
    /** Measured ink width */
    private val inkWidth: Float,
) {
    public val totalHeight: Float get() = ascent + descent
}
