/*
 * The faces a FontMetrics hands out, and the italic correction of the integral sign.
 */
package math.font

public enum class FontSlot { ROMAN, LARGE_OPERATOR }

public object IntegralMetrics {
    /** The integral's italic correction as a share of the font size, text or display size. */
    public fun italicCorrection(display: Boolean): Float = if (display) 0.44445f else 0.19445f
}
