/*
 * Computes the vertical geometry for an accent stacked over content, taking the content top as the
 * larger of the ascent and the accent-plus-gaps stack.
 */
package app.layout

import kotlin.math.max

/**
 * Computes the composite height and baseline for content with an accent stacked above it.
 */
fun place(
    ascent: Float,
    descent: Float,
    gapAbove: Float,
    gapBelow: Float,
    accentRise: Float,
): AccentVerticalPlacement {
    val aboveContribution = ascent - accentRise.coerceAtMost(ascent) + gapAbove + gapBelow
    // Example: ascent 10, rise 4 and gaps 1 and 2 give aboveContribution 9, so contentTop stays 10
    // and accentY becomes 1.
    val contentTop = max(ascent, aboveContribution)
    return AccentVerticalPlacement(
        totalHeight = contentTop + descent,
        baseline = contentTop,
        contentY = contentTop - ascent,
        accentY = contentTop - aboveContribution,
    )
}
