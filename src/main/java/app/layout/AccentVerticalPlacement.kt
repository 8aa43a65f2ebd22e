package app.layout

/** Final vertical geometry for a stacked accent around its base expression. */
data class AccentVerticalPlacement(
    val totalHeight: Float,
    val baseline: Float,
    val contentY: Float,
    val accentY: Float,
)
