/*
 * Position and size of one highlight, in row coordinates before any padding is added.
 */
package app.layout.highlight

data class HighlightRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
