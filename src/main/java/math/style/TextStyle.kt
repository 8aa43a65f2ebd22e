/*
 * Everything a node is measured and drawn with: size, colours, fonts, metrics and the display style.
 * A data class, so LayoutCache compares styles by value; renderer is the Compose text style that
 * the measurer is handed.
 */
package math.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import app.layout.highlight.NodeHighlights
import math.metrics.FontMetrics
import androidx.compose.ui.text.TextStyle as ComposeTextStyle

public data class TextStyle(
    /** Current font size. */
    val size: TextUnit,
    /** The size the style was built with; withScaleKind starts over from it. */
    val bounds: TextUnit,
    val color: Color,
    val errorColor: Color,
    val displayStyle: DisplayStyle = DisplayStyle.TEXT,
    val scales: ScriptScales = ScriptScales(),
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle = FontStyle.Normal,
    val defaultFont: FontFamily? = null,
    val font: FontSpec? = null,
    val explicitFont: Boolean = false,
    val colorMode: ColorMode = ColorMode.DEFAULT,
    val fontMetrics: FontMetrics? = null,
    val operatorSizing: OperatorSizing = OperatorSizing(),
    val highlightMap: NodeHighlights? = null,
    val textMapper: TextMapper? = null,
) {
    val renderer: ComposeTextStyle
        get() = ComposeTextStyle(
            color = color,
            fontSize = size,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            fontFamily = defaultFont,
        )
}

/** The height a big operator stretches to, when the row gives one. */
public data class OperatorSizing(val targetHeight: Float? = null)

/** Rewrites the text of symbol and parenthesized nodes before they are measured. */
public fun interface TextMapper {
    fun map(text: String): String
}

/** Display styles with their size relative to the text style. */
public enum class DisplayStyle(val scale: Float) {
    DISPLAY(1f),
    TEXT(1f),
    SCRIPT(0.7f),
    SCRIPT_SCRIPT(0.5f),
}

/**
 * Script sizing: value is the base scale (1 when null); while enabled, superscripts, subscripts
 * and fractions take the SCRIPT style, otherwise they keep the TEXT size.
 */
public data class ScriptScales(val value: Float? = null, val enabled: Boolean = true) {
    val baseScale: Float get() = value ?: 1f
    val superscript: DisplayStyle get() = if (enabled) DisplayStyle.SCRIPT else DisplayStyle.TEXT
    val subscript: DisplayStyle get() = superscript
    val fraction: DisplayStyle get() = superscript
}
