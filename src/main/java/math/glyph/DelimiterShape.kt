/*
 * The geometry of a stretched bar delimiter: its box and the x offsets of its strokes.
 */
package math.glyph

public data class DelimiterShape(
    val width: Float,
    val height: Float,
    val thickness: Float,
    /** x of each vertical stroke, from the box's left edge. */
    val offsets: List<Float>,
)
