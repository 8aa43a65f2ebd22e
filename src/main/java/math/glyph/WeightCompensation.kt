/*
 * The heavier weight a glyph is drawn with when it is stretched, so its strokes keep their look.
 */
package math.glyph

import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt

public object WeightCompensation {
    /** [weight] grown by [scale], within FontWeight's 1..1000. */
    public fun weightFor(weight: Int, scale: Float): FontWeight =
        FontWeight((weight * scale).roundToInt().coerceIn(1, 1000))
}
