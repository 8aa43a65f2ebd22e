/*
 * Builds a TextStyle from a StyleContext and derives modified copies for font variants, display
 * styles, scripts, fractions and size steps. buildStyle resolves color through pickStyle and fills
 * in metrics and script scales. Each with* function then returns a copy and never changes its
 * input. Most size changes multiply the current size by a ratio against scales.baseScale, so they
 * compound when chained, while withScaleKind starts over from bounds.
 */
package math.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import math.glyph.GlyphFonts
import math.metrics.FontMetrics
import math.metrics.TrackingDefaults
import math.glyph.FontVariant as FontVariantKind
import math.node.MathNode.SizeCommand.ScaleKind
import math.node.MathNode.StyleCommand.StyleKind
import androidx.compose.ui.text.TextStyle as ComposeTextStyle

// -- Style selection and merging --

/** Build a TextStyle from a StyleContext + mode */
public fun buildStyle(context: StyleContext, dark: Boolean, spec: FontSpec, metrics: FontMetrics? = null): TextStyle {
    val result = pickStyle(context.source, dark)
    // A result color equal to Color.Unspecified counts as unset and takes the Resolved default for the dark
    // flag. Any other color is kept, even one from an Explicit source.
    val color =
        if (result.color != Color.Unspecified) result.color
        else (if (dark) StyleSource.Resolved.dark().color else StyleSource.Resolved.light().color)
    val errorColor = if (dark) Color(0xFFFF6666) else Color(0xFFCC0000)

    // Caller-supplied metrics win; otherwise defaults come from spec.
    val resolvedMetrics = metrics ?: TrackingDefaults.forSpec(spec)
    // A disabled script gives a null value, yet the enabled flag still reaches ScriptScales.
    val script = if (context.script.enabled) context.script.value else null

    // context.mode fills the first two positions, and the style starts on spec.font0 with
    // explicitFont false.
    return TextStyle(
        context.mode,
        context.mode,
        color,
        errorColor,
        defaultFont = spec.font0,
        font = spec,
        explicitFont = false,
        scales = ScriptScales(value = script, enabled = context.script.enabled),
        fontMetrics = resolvedMetrics,
    )
}

public fun pickStyleFor(context: StyleContext, dark: Boolean): StyleResult = pickStyle(context.source, dark)

/**
 * Resolved sources pick their dark or light result; Explicit sources ignore dark.
 */
public fun pickStyle(source: StyleSource, dark: Boolean): StyleResult = when (source) {
    is StyleSource.Resolved -> if (dark) source.dark() else source.light()
    is StyleSource.Explicit -> source.result
}

/**
 * DelimiterBuilder.layoutGlyph hands this renderer to the measurer.
 */
public fun toRenderer(style: TextStyle): ComposeTextStyle = style.renderer

// -- Atom modifications --

public fun withNamedFont(style: TextStyle, name: String): TextStyle =
    GlyphFonts.lookup(name)?.let { style.copy(color = it) } ?: style

/**
 * Variants tied to a FontSpec face fall back to style.defaultFont when style.font or that face is
 * null, so a missing font never fails the call.
 */
public fun withFontVariant(style: TextStyle, variant: FontVariantKind): TextStyle =
    when (variant) {
        // Only ROMAN and MATH_ITALIC replace fontWeight; MATH_ITALIC keeps fontStyle and fonts.
        FontVariantKind.ROMAN ->
            style.copy(
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.font0 ?: style.defaultFont,
                explicitFont = false,
            )
        FontVariantKind.MATH_ITALIC ->
            style.copy(fontWeight = FontWeight.Normal)
        FontVariantKind.SYMBOL ->
            style.copy(
                fontStyle = FontStyle.Italic,
                defaultFont = style.font?.font0 ?: style.defaultFont,
                explicitFont = false,
            )
        FontVariantKind.EXTENSION ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.font0 ?: style.defaultFont,
                explicitFont = false,
            )
        FontVariantKind.SANS_SERIF ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.bold ?: style.defaultFont,
                explicitFont = false,
            )
        FontVariantKind.MONOSPACE ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.italic ?: style.defaultFont,
                explicitFont = false,
            )
        // The four alphabet variants set colorMode and make explicitFont true only when the face
        // exists. For example, a null blackboardBold keeps defaultFont and leaves explicitFont
        // false.
        FontVariantKind.BLACKBOARD_BOLD ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.blackboardBold ?: style.defaultFont,
                colorMode = ColorMode.BLACKBOARD_BOLD,
                explicitFont = style.font?.blackboardBold != null,
            )
        FontVariantKind.CALLIGRAPHIC ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.calligraphic ?: style.defaultFont,
                colorMode = ColorMode.CALLIGRAPHIC,
                explicitFont = style.font?.calligraphic != null,
            )
        FontVariantKind.FRAKTUR ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.fraktur ?: style.defaultFont,
                colorMode = ColorMode.FRAKTUR,
                explicitFont = style.font?.fraktur != null,
            )
        FontVariantKind.SCRIPT ->
            style.copy(
                fontStyle = FontStyle.Normal,
                defaultFont = style.font?.script ?: style.defaultFont,
                colorMode = ColorMode.SCRIPT,
                explicitFont = style.font?.script != null,
            )
    }

public fun withStyleKind(style: TextStyle, kind: StyleKind): TextStyle {
    val displayStyle = when (kind) {
        StyleKind.DISPLAY -> DisplayStyle.DISPLAY
        StyleKind.TEXT -> DisplayStyle.TEXT
        StyleKind.SCRIPT -> DisplayStyle.SCRIPT
        StyleKind.SCRIPT_SCRIPT -> DisplayStyle.SCRIPT_SCRIPT
    }
    // The ratio is taken against baseScale, not the current displayStyle, so each call scales the
    // current size again. With scale 0.7 and baseScale 1.0, size 20 becomes 14, then 9.8 on a
    // second call.
    val factor = displayStyle.scale / style.scales.baseScale

    return style.copy(
        displayStyle = displayStyle,
        size = style.size * factor
    )
}

public fun withScaleKind(style: TextStyle, kind: ScaleKind): TextStyle {
    val factor = when (kind) {
        ScaleKind.SCALE_0 -> 0.5f
        ScaleKind.SCALE_1 -> 0.7f
        ScaleKind.SCALE_2 -> 0.8f
        ScaleKind.SCALE_3 -> 0.9f
        ScaleKind.SCALE_4 -> 1.0f
        ScaleKind.SCALE_5 -> 1.2f
        ScaleKind.SCALE_6 -> 1.44f
        ScaleKind.SCALE_7 -> 1.728f
        ScaleKind.SCALE_8 -> 2.074f
        ScaleKind.SCALE_9 -> 2.488f
    }
    // Starts from bounds, which copy leaves unchanged, so calls do not compound: bounds 10 with
    // SCALE_6 and baseScale 1.0 gives 14.4 every time.
    return style.copy(
        size = style.bounds * factor * style.scales.baseScale
    )
}

/**
 * Takes the superscript display style from scales and rescales as withStyleKind does, compounding
 * across calls.
 */
public fun withSuperscriptSize(style: TextStyle): TextStyle {
    val displayStyle = style.scales.superscript
    val factor = displayStyle.scale / style.scales.baseScale
    return style.copy(
        displayStyle = displayStyle, size = style.size * factor
    )
}

/**
 * Same computation with scales.subscript.
 */
public fun withSubscriptSize(style: TextStyle): TextStyle {
    val displayStyle = style.scales.subscript
    val factor = displayStyle.scale / style.scales.baseScale
    return style.copy(
        displayStyle = displayStyle, size = style.size * factor
    )
}

/**
 * Same computation with scales.fraction.
 */
public fun withFractionSize(style: TextStyle): TextStyle {
    val displayStyle = style.scales.fraction
    val factor = displayStyle.scale / style.scales.baseScale
    return style.copy(
        displayStyle = displayStyle, size = style.size * factor
    )
}

/**
 * Multiplies the current size by factor, so 1.0 keeps it and repeated calls compound.
 */
public fun TextStyle.scaleFontSize(factor: Float): TextStyle {
    return copy(
        size = size * factor
    )
}

/**
 * Performs the scaleFontSize computation on the current size; neither bounds nor baseScale is
 * read.
 */
public fun scaleFontSizeFromBase(style: TextStyle, factor: Float): TextStyle {
    return style.copy(
        size = style.size * factor
    )
}
