/*
 * The measured size of a laid-out node and the closure that draws it. depth is the distance from
 * the box's top down to its baseline (baseline and top are the same value); draw paints the box
 * with its top-left corner at the given x and y.
 */
package app.layout.highlight

import androidx.compose.ui.graphics.drawscope.DrawScope
import math.node.MathNode
import math.style.HighlightSpec

class LayoutBox(
    val width: Float,
    val height: Float,
    val depth: Float,
    /** How far a subscript may tuck in under the box's right edge. */
    val italicCorrection: Float = 0f,
    val draw: (DrawScope, Float, Float) -> Unit,
) {
    val baseline: Float get() = depth
    val top: Float get() = depth

    companion object {
        fun empty(): LayoutBox = LayoutBox(0f, 0f, 0f) { _, _, _ -> }
    }
}

/** One node's rectangle as recorded for hit testing; depth is the top-to-baseline distance. */
data class HitItem(
    val node: MathNode,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val depth: Float,
)

/** A laid-out row with its padding, total size and resolved highlight rectangles. */
class HighlightLayout(
    val box: LayoutBox,
    val paddingX: Float,
    val paddingY: Float,
    val totalWidth: Float,
    val totalHeight: Float,
    val highlights: List<Pair<HighlightRect, HighlightSpec>>,
)
