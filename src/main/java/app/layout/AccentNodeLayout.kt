/*
 * Lays out an accent node by resolving its command to a symbol, measuring it in a chosen font and,
 * for display integrals, measuring it again at a larger font size. The result is wrapped in a base
 * LayoutBox whose draw paints that measurement. The upper and lower children are laid out at
 * fraction size and then placed in one of two ways, chosen by shouldStackAccent: beside the base
 * like scripts in layoutAccentAbove, or centred above and below it, widened for laps, in
 * layoutWithLaps. Every returned box captures its computed offsets in a draw closure, so drawing
 * later replays the same geometry from whatever origin x, y the caller passes.
 */
package app.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.layout.highlight.LayoutBox
import math.font.FontSlot
import math.font.IntegralMetrics
import math.glyph.AxisMetrics
import math.glyph.GlyphKind
import math.glyph.GlyphSource
import math.glyph.GlyphTable
import math.glyph.SymbolMap
import math.glyph.WeightCompensation
import math.node.MathNode
import math.style.DisplayStyle
import math.style.TextStyle
import math.style.scaleFontSizeFromBase
import math.style.toRenderer
import math.style.withFractionSize
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.reflect.KClass

/**
 * Layout renderer for [MathNode.Accent] nodes.
 */
class AccentNodeLayout : NodeRenderer {
    /**
     * Holds only MathNode.Accent, matching the unchecked cast in layout.
     */
    private val supportedNodes: Set<KClass<out MathNode>> = setOf(
        MathNode.Accent::class
    )

    override fun supportedNodes(): Set<KClass<out MathNode>> = supportedNodes

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Any node that is not an Accent throws ClassCastException here.
        val n = node as MathNode.Accent
        val mappedChar = SymbolMap.resolve(n.command)
        // This is a substring test, so commands such as "iint" or "oint" also count as integrals.
        val isIntegralAccent = n.command.contains("int")
        // True only when SymbolMap.resolve left the command unchanged and every character of it is
        // a letter.
        val isLetterBase = mappedChar == n.command && mappedChar.all { ch -> ch.isLetter() }
        val shouldStack = shouldStackAccent(n, style)
        val innerStyle = withFractionSize(style)
        val fontMetrics = style.fontMetrics

        // useTextPath and isTextRun are always opposites, so exactly one font path is taken.
        val useTextPath = isLetterBase
        val isTextRun = !useTextPath
        var textStyle = styleForAccent(style, useTextPath, isTextRun)

        val measureText = AnnotatedString(mappedChar)
        // This first measurement uses the unscaled style; its glyph height decides whether an
        // integral is stretched.
        val result = measurer.measure(measureText, toRenderer(textStyle))

        // extSlot is used only by the fromLayout fallback, when no font data was found.
        val extSlot = if (useTextPath) GlyphKind.TEXT else GlyphKind.EXTENSION
        // Letter bases try the default font, then the ROMAN slot; text runs use the display
        // operator font in display style and the plain operator font otherwise.
        val fontBytes = when {
            useTextPath -> style.font?.bytes0 ?: fontMetrics?.fontData(FontSlot.ROMAN)
            isTextRun && style.displayStyle == DisplayStyle.DISPLAY -> style.font?.bytes2
            isTextRun -> style.font?.bytes1
            else -> fontMetrics?.fontData(FontSlot.LARGE_OPERATOR) ?: style.font?.bytes0
        }
        var fontSizePx = with(context) { textStyle.size.toPx() }
        // Falls back to weight 400 when the style carries no weight.
        var weight = textStyle.fontWeight?.weight ?: FontWeight.Normal.weight
        var textGlyphSource = fontBytes?.let { data ->
            GlyphTable.glyphFor(mappedChar, fontSizePx, data, GlyphTable.paintedBaseline(result), weight)
        } ?: GlyphTable.fromLayout(result, extSlot)

        var widthFactor = 1.0f
        var lastScale = 1.0f
        // Only display-style integrals drawn from the operator fonts (text runs) can stretch.
        if (isIntegralAccent && style.displayStyle == DisplayStyle.DISPLAY && isTextRun) {
            val targetHeight = style.operatorSizing.targetHeight
            if (targetHeight != null) {
                // Example: a target height of 30 gives 31.5; with a glyph height of 20, lastScale
                // becomes 1.575.
                val stretchedHeight = targetHeight * 1.05f
                val glyphHeight = textGlyphSource.height
                if (glyphHeight > 0f && stretchedHeight > glyphHeight) {
                    lastScale = stretchedHeight / glyphHeight
                }
            }
            // A display integral is always scaled by at least 1.5, even when the target height is
            // missing or the glyph is already taller.
            lastScale = lastScale.coerceAtLeast(1.5f)
        }
        // Split the stretch evenly between the vertical scale and the width factor.
        if (lastScale > 1.0f && isIntegralAccent) {
            // Splits the scale by its square root, so the two factors multiply back to the
            // original: 2.25 becomes 1.5 and 1.5.
            val sqVal = lastScale.pow(0.5f)
            widthFactor = lastScale / sqVal
            lastScale = sqVal
        } else {
            // This branch is reached only with lastScale still 1, so both factors stay 1.
            widthFactor = lastScale
        }

        val renderScaleY = lastScale
        val renderScaleX = widthFactor

        if (renderScaleY > 1.0f) {
            // The compensated weight is derived from 400, not from the weight chosen by
            // styleForAccent.
            val boldenedWeight = WeightCompensation.weightFor(FontWeight.Normal.weight, renderScaleY)
            val scaledFontStyle = scaleFontSizeFromBase(textStyle, renderScaleY)
            textStyle = scaledFontStyle.copy(fontWeight = boldenedWeight)
        }

        // Measures again at the scaled size, and rebuilds the font info, weight and glyph table so
        // every later metric matches the enlarged glyph.
        val scaledResult = measurer.measure(measureText, toRenderer(textStyle))
        fontSizePx = with(context) { textStyle.size.toPx() }
        weight = textStyle.fontWeight?.weight ?: FontWeight.Normal.weight
        textGlyphSource = fontBytes?.let { data ->
            GlyphTable.glyphFor(mappedChar, fontSizePx, data, GlyphTable.paintedBaseline(scaledResult), weight)
        } ?: GlyphTable.fromLayout(scaledResult, extSlot)

        val accentWidth = scaledResult.size.width.toFloat()
        // The height is multiplied by renderScaleX, the width factor, not by renderScaleY.
        val accentHeight = textGlyphSource.height * renderScaleX
        val accentTopOffset = textGlyphSource.topOffset
        val accentDepth = textGlyphSource.depth * renderScaleX
        // This value is nonzero only for integral text runs; it widens the box and is stored as
        // italicCorrection, which layoutAccentAbove later subtracts when placing the lower script.
        val italicCorrection = if (isTextRun && isIntegralAccent) fontSizePx * IntegralMetrics.italicCorrection(style.displayStyle == DisplayStyle.DISPLAY) else 0f

        // Arguments bind to drawAccent by position: renderScaleX fills scaleY.
        val accentContentBox = LayoutBox(
            width = accentWidth + italicCorrection,
            height = accentHeight,
            depth = accentDepth,
            italicCorrection = italicCorrection,
            draw = { canvas, x, y ->
                drawAccent(
                    renderScaleX,
                    accentHeight,
                    scaledResult,
                    accentTopOffset,
                    accentWidth,
                    textGlyphSource,
                    canvas,
                    x,
                    y
                )
            },
        )

        // Both children are laid out at fraction size, each wrapped in a one-element list; a
        // missing child yields null.
        val overLayout = n.upper?.let { layoutChildren(listOf(it), innerStyle) }

        val underLayout = n.lower?.let { layoutChildren(listOf(it), innerStyle) }

        return if (shouldStack) {
            layoutAccentAbove(
                style = style,
                context = context,
                measurer = measurer,
                base = accentContentBox,
                over = overLayout,
                under = underLayout,
                hasInt = isIntegralAccent,
                isText = isLetterBase
            )
        } else {
            // The lap children are laid out a second time here, only to measure their width.
            layoutWithLaps(
                style = style,
                context = context,
                base = accentContentBox,
                over = overLayout,
                under = underLayout,
                underLap = lapOverflowOf(n.lower, innerStyle, layoutChildren),
                overLap = lapOverflowOf(n.upper, innerStyle, layoutChildren)
            )
        }
    }

    /**
     * AUTO stacks unless both displayLimits is set and the style is DISPLAY; in that case the
     * limits go above and below instead.
     */
    private fun shouldStackAccent(node: MathNode.Accent, style: TextStyle): Boolean {
        return when (node.stacking) {
            MathNode.Accent.Stacking.NEVER -> false
            MathNode.Accent.Stacking.ALWAYS -> true
            MathNode.Accent.Stacking.AUTO -> {
                !node.displayLimits || style.displayStyle != DisplayStyle.DISPLAY
            }
        }
    }

    /**
     * The caller always passes opposite values for isText and isTextRun, so at most one of the
     * first two branches applies.
     */
    private fun styleForAccent(
        style: TextStyle,
        isText: Boolean,
        isTextRun: Boolean
    ): TextStyle {
        // slot is consulted only in the else branch.
        val slot = if (isText) FontSlot.ROMAN else FontSlot.LARGE_OPERATOR
        // The family falls back from the chosen family to the FontSpec default and finally to the
        // style's own family; weight and style are always replaced, whatever the input carried.
        val family = when {
            isTextRun && style.displayStyle == DisplayStyle.DISPLAY -> style.font?.font2
            isTextRun -> style.font?.font1
            else -> style.fontMetrics?.fontFamily(slot)
        } ?: style.font?.font0 ?: style.defaultFont
        return style.copy(
            fontWeight = FontWeight.Normal,
            fontStyle = FontStyle.Normal,
            defaultFont = family,
        )
    }

    /**
     * Records how wide a lapped child is and which side it extends toward.
     */
    private data class LapOverflow(val contentWidth: Float, val lapType: MathNode.LapNode.LapType)

    /**
     * Accepts a LapNode directly or a group wrapping exactly one LapNode; anything else returns
     * null.
     */
    private fun lapOverflowOf(
        node: MathNode?,
        style: TextStyle,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LapOverflow? {
        val lapNode = when {
            node is MathNode.LapNode -> node
            node is MathNode.GroupNode && node.children.size == 1 -> node.children[0] as? MathNode.LapNode
            else -> null
        }
        return lapNode?.let {
            val laidOut = layoutChildren(it.children, style)
            LapOverflow(laidOut.width, it.lapType)
        }
    }

    /**
     * Example with centerX 50 and width 40: CENTER gives 30 to 70, LEFT gives 10 to 50 and RIGHT
     * gives 50 to 90; null gives 0 to 0, which never widens the layout.
     */
    private fun lapOffsetRange(lap: LapOverflow?, centerX: Float): Pair<Float, Float> {
        if (lap == null) return 0f to 0f
        return when (lap.lapType) {
            MathNode.LapNode.LapType.CENTER -> (centerX - lap.contentWidth / 2f) to (centerX + lap.contentWidth / 2f)
            MathNode.LapNode.LapType.LEFT -> (centerX - lap.contentWidth) to centerX
            MathNode.LapNode.LapType.RIGHT -> centerX to (centerX + lap.contentWidth)
        }
    }

    /**
     * Places the upper child as a superscript and the lower child as a subscript to the right of
     * the base. Vertical positions are measured from the baseline, with script baselines counted
     * upward positive and top coordinates counted downward positive.
     */
    private fun layoutAccentAbove(
        style: TextStyle,
        context: Density,
        measurer: TextMeasurer,
        base: LayoutBox,
        over: LayoutBox?,
        under: LayoutBox?,
        hasInt: Boolean,
        isText: Boolean
    ): LayoutBox {
        val axis = AxisMetrics.axisHeight(context, style, measurer)
        val fontSize = with(context) { style.size.toPx() }
        // With a font size of 100 and an integral of width 12, gap is 22, xOffsetAbove is 5 and
        // accentWidth is 22; an integral of width 30 gives offset 0 and accentWidth 30.
        val gap = if (hasInt) fontSize * 0.22f else base.width
        val xOffsetAbove = if (hasInt) maxOf(0f, (gap - base.width) / 2f) else 0f
        val accentWidth = if (xOffsetAbove == 0f) base.width else gap
        val baseHeight = base.height
        // Letters hang from their depth, while other bases are centred on the math axis: axis 25
        // and height 40 give a top of -45 and a bottom of -5.
        val baseTopY = if (isText) -base.depth else -axis - baseHeight / 2f
        val baseBottomY = baseTopY + baseHeight
        // Bases that are neither integrals nor letters get one extra dp before the scripts.
        val extraSpacing = if (hasInt) {
            0f
        } else if (isText) {
            0f
        } else {
            with(context) { 1.dp.toPx() }
        }
        val overX = accentWidth + extraSpacing
        // Subtracting the base's italic correction pulls the lower script left under an integral's
        // slant; clamping keeps it from starting left of the origin.
        val underX = (accentWidth - base.italicCorrection).coerceAtLeast(0f) + extraSpacing
        val fontMetrics = style.fontMetrics
        val innerFontSize = with(context) { withFractionSize(style).size.toPx() }
        // When no font metrics exist, fixed fractions of the font size stand in for each metric.
        val xHeight = fontMetrics?.xHeight(fontSize) ?: (fontSize * 0.431f)
        val superscriptDrop = fontMetrics?.superscriptBaselineDropMax(innerFontSize) ?: 0f
        val subscriptDrop = fontMetrics?.subscriptBaselineDropMin(innerFontSize) ?: 0f

        val baseAscent = -baseTopY
        // Initial script baselines come from the baseline drops; the minimum-gap rules below can
        // only raise them.
        var overBoxBaselineY = if (over != null) baseAscent - superscriptDrop else 0f
        var underBoxBaselineY = if (under != null) baseTopY + baseHeight + subscriptDrop else 0f

        if (over != null) {
            // The superscript rises at least the shift-up value, or far enough that its ink clears
            // a quarter x-height.
            val minGap = maxOf(
                fontMetrics?.superscriptShiftUp(fontSize, style.displayStyle == DisplayStyle.DISPLAY, false) ?: (fontSize * 0.363f),
                (over.height - over.depth) + (0.25f * xHeight)
            )
            overBoxBaselineY = max(overBoxBaselineY, minGap)
        }
        if (under != null) {
            val hasOverBox = over != null
            val minGap = fontMetrics?.subscriptShiftDown(fontSize, hasOverBox) ?: (fontSize * 0.15f)
            underBoxBaselineY = if (hasOverBox) {
                max(underBoxBaselineY, minGap)
            } else {
                // Without an upper script, the subscript only needs to drop enough that its depth
                // sits within 0.8 x-height.
                max(underBoxBaselineY, max(minGap, under.depth - (0.8f * xHeight)))
            }
        }

        if (over != null && under != null) {
            val overHeight = over.height - over.depth
            val underDepth = under.depth
            val minGap = fontMetrics?.subSuperscriptGapMin(fontSize) ?: (fontSize * 0.16f)
            // Example: baselines 10 and 5, over height 8 and under depth 6 give a gap of 1; with
            // minGap 4, under moves to 8, and with an x-height of 10 a pullUp of 6 then gives over
            // 16 and under 2.
            val actualGap = overBoxBaselineY - overHeight - (underDepth - underBoxBaselineY)
            if (actualGap < minGap) {
                val shift = minGap - actualGap
                val pullUp = (0.8f * xHeight) - (overBoxBaselineY - overHeight)
                underBoxBaselineY += shift
                if (pullUp > 0f) {
                    overBoxBaselineY += pullUp
                    underBoxBaselineY -= pullUp
                }
            }
        }

        // With no script present, each extent falls back to the base edges, so the box never
        // shrinks below the base.
        val overTopY = if (over != null) -overBoxBaselineY - over.depth else baseTopY
        val underTopY = if (under != null) underBoxBaselineY - under.depth else baseBottomY
        val minTopY = min(if (over != null) overTopY else baseTopY, baseTopY)
        val baseBottomValue = if (under != null) underTopY + under.height else baseBottomY
        val maxBottomY = max(baseBottomValue, baseTopY + baseHeight)
        val totalHeight = maxBottomY - minTopY
        // The baseline sits minTopY below the top edge.
        val baseline = -minTopY
        val overWidth = overX + (if (over != null) over.width else 0f)
        val underWidth = underX + (if (under != null) under.width else 0f)
        val largeOpGap = fontMetrics?.spaceAfterScript(fontSize) ?: (fontSize * 0.05f)
        // Base extents are padded by 10 percent before being compared with the script extents.
        val totalWidth = max(
            max(accentWidth, xOffsetAbove + base.width) * 1.1f,
            max(overWidth, underWidth)
        )
        // Spacing after the script is added only when at least one script exists.
        val widthPx = if (over != null || under != null) largeOpGap + totalWidth else totalWidth

        // The depth field receives the baseline offset, which drawAboveBelowBase adds as originY
        // to every child.
        return LayoutBox(
            width = widthPx,
            height = totalHeight,
            depth = baseline,
            draw = { canvas, x, y ->
                drawAboveBelowBase(
                    base = base,
                    baseX = xOffsetAbove,
                    originY = baseline,
                    baseY = baseTopY,
                    over = over,
                    overX = overX,
                    overY = overTopY,
                    under = under,
                    underX = underX,
                    underY = underTopY,
                    canvas = canvas,
                    x = x,
                    y = y
                )
            }
        )
    }

    /**
     * Stacks the upper child, the base and the lower child top to bottom, each centred on the
     * widest of them, and widens the box so lapped children that reach past either edge still fit.
     */
    private fun layoutWithLaps(
        style: TextStyle,
        context: Density,
        base: LayoutBox,
        over: LayoutBox?,
        under: LayoutBox?,
        underLap: LapOverflow?,
        overLap: LapOverflow?
    ): LayoutBox {
        val fontSize = with(context) { style.size.toPx() }
        val fontMetrics = style.fontMetrics
        val overOffset = if (over != null) {
            // Example without metrics at font size 100 with an upper ink height of 5: max(11.1,
            // 15) gives a gap of 15.
            fontMetrics?.upperLimitGap(fontSize, over.height - over.depth) ?: max(fontSize * 0.111f, fontSize * 0.2f - (over.height - over.depth))
        } else 0f
        val underOffset = if (under != null) {
            fontMetrics?.lowerLimitGap(fontSize, under.depth) ?: max(fontSize * 0.166f, fontSize * 0.6f - under.depth)
        } else 0f

        val baseWidth = max(base.width, max(over?.width ?: 0f, under?.width ?: 0f))
        val baseCenter = baseWidth / 2f
        val (underMin, underMax) = lapOffsetRange(underLap, baseCenter)
        val (overMin, overMax) = lapOffsetRange(overLap, baseCenter)
        // Example: baseWidth 40, centre 20 and a LEFT lap of width 50 give -30 to 20, so shiftLeft
        // is 30 and totalWidth is 70.
        val overflowMin = min(0f, min(underMin, overMin))
        val overflowMax = max(baseWidth, max(underMax, overMax))
        val shiftLeft = if (overflowMin < 0f) -overflowMin else 0f

        val totalWidth = shiftLeft + overflowMax
        // y grows downward from the top: the upper child is drawn at 0 and the base starts below
        // it and its gap.
        val baseY = overOffset + (over?.height ?: 0f)
        val underY = baseY + base.height + underOffset
        val totalHeight = underY + (under?.height ?: 0f)
        val baseline = baseY + base.depth

        // Centring uses baseWidth, not the widened totalWidth, so lap overflow only shifts
        // everything right by shiftLeft.
        return LayoutBox(
            width = totalWidth,
            height = totalHeight,
            depth = baseline,
            draw = { canvas, x, y ->
                drawLapsCentered(
                    base = base,
                    baseX = shiftLeft,
                    totalWidth = baseWidth,
                    baseY = baseY,
                    over = over,
                    overY = 0f,
                    under = under,
                    underY = underY,
                    canvas = canvas,
                    x = x,
                    y = y
                )
            }
        )
    }

    /**
     * When scaleY is above 1, the draw is wrapped in a transform pivoted at x + exactWidth / 2 and
     * the vertical midpoint y + height / 2; otherwise the measured text is drawn directly at y -
     * topOffset.
     */
    private fun drawAccent(
        scaleY: Float,
        height: Float,
        result: TextLayoutResult,
        topOffset: Float,
        exactWidth: Float,
        source: GlyphSource,
        canvas: DrawScope,
        x: Float,
        y: Float,
    ) {
        if (scaleY > 1.0f) {
            val vertPos = y + height / 2f
            canvas.scale(1f, scaleY, Offset(x + exactWidth / 2f, vertPos)) {
                drawText(
                    result,
                    topLeft = Offset(x, vertPos - source.height / 2f - topOffset)
                )
            }
        } else {
            canvas.drawText(
                result,
                topLeft = Offset(x, y - topOffset)
            )
        }
    }

    /**
     * Every child y is relative to the baseline: originY plus a negative baseY lands above the
     * baseline row.
     */
    private fun drawAboveBelowBase(
        base: LayoutBox,
        baseX: Float,
        originY: Float,
        baseY: Float,
        over: LayoutBox?,
        overX: Float,
        overY: Float,
        under: LayoutBox?,
        underX: Float,
        underY: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // The base is drawn first, so scripts overlapping it paint on top.
        base.draw(canvas, x + baseX, y + originY + baseY)
        over?.draw(canvas, x + overX, y + originY + overY)
        under?.draw(canvas, x + underX, y + originY + underY)
    }

    /**
     * Example: baseX 30, totalWidth 40 and an upper child of width 20 draw that child at x + 40.
     */
    private fun drawLapsCentered(
        base: LayoutBox,
        baseX: Float,
        totalWidth: Float,
        baseY: Float,
        over: LayoutBox?,
        overY: Float,
        under: LayoutBox?,
        underY: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        base.draw(canvas, x + baseX + (totalWidth - base.width) / 2, y + baseY)
        over?.let { it.draw(canvas, x + baseX + (totalWidth - it.width) / 2, y + overY) }
        under?.let { it.draw(canvas, x + baseX + (totalWidth - it.width) / 2, y + underY) }
    }
}
