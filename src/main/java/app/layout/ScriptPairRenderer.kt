/*
 * Lays out a base with a superscript or subscript, choosing one of three paths in layout. A
 * ScriptNode base whose kind matches the outer script gets the script stacked and centered above
 * or below it. A base that is itself the opposite kind of script is merged with the outer node
 * into one base carrying both scripts. Everything else places a single shifted script. Scripts use
 * withSuperscriptSize of the style, and shifts come from style.fontMetrics or fixed font-size
 * fractions. Throughout, y grows downward, a box's depth is the distance from its top to its
 * baseline, and height − depth is the part below the baseline.
 */
package app.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.layout.highlight.LayoutBox
import math.node.MathNode
import math.style.DisplayStyle
import math.style.TextStyle
import math.style.withSuperscriptSize
import kotlin.math.max
import kotlin.reflect.KClass

/**
 * Renderer for script pairs (superscripts and subscripts)
 */
class ScriptPairRenderer : NodeRenderer {
    private val nodeTypes: Set<KClass<out MathNode>> = setOf(
        MathNode.SuperscriptNode::class,
        MathNode.SubscriptNode::class
    )

    override fun supportedNodes(): Set<KClass<out MathNode>> = nodeTypes

    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Any node that is not a SuperscriptNode is treated as a SubscriptNode; the cast below
        // throws for other types.
        val isSuperscript = node is MathNode.SuperscriptNode

        // Unwrap the superscript or subscript node
        val (base, script) = when (node) {
            is MathNode.SuperscriptNode -> node.base to node.superscript
            else -> (node as MathNode.SubscriptNode).base to node.script
        }

        // Check for special cases via ScriptNode
        val specialNode = findSpecialScript(isSuperscript, base)
        // A matching ScriptNode base bypasses the shift metrics entirely and uses centered
        // stacking.
        if (specialNode != null) {
            //handle if node is superscript or subscript
            return layoutSingleScript(specialNode, script, style, context, layoutChild)
        }
        // Check for pairs FIRST (before stacked script checks)
        // Check if base is a pair that can be rearranged
        // - If current is superscript and base is subscript, rearrange to (base, super, sub)
        // - If current is subscript and base is superscript, rearrange to (base, super, sub)
        val basePair = (isSuperscript && base is MathNode.SubscriptNode) || (!isSuperscript && base is MathNode.SuperscriptNode)
        // Same-direction nesting such as a^b^c falls to layoutStacked, where the inner script node
        // is laid out as an ordinary base.
        return if (basePair) {
            layoutPair(isSuperscript, base, script, style, context, layoutChild)
        } else {
            layoutStacked(isSuperscript, base, script, style, context, layoutChild)
        }
    }
    /**
     * Returns the base only when its kind agrees with the outer node: SUBSCRIPT under a subscript,
     * SUPERSCRIPT under a superscript. Mismatched kinds return null and continue to the pair or
     * stacked paths.
     */
    private fun findSpecialScript(isSuperscript: Boolean, node: MathNode): MathNode.ScriptNode? {

        // Only script nodes can be special cases
        if(node !is MathNode.ScriptNode) return null

        return if(!isSuperscript && node.kind == MathNode.ScriptNode.ScriptKind.SUBSCRIPT){
            node
        }else if(isSuperscript && node.kind == MathNode.ScriptNode.ScriptKind.SUPERSCRIPT){
            node
        }else{
            null
        }
    }
    /**
     * Layout special case scripts (underscript, overscript)
     */
    private fun layoutSingleScript(
        specialNode: MathNode.ScriptNode,
        script: MathNode,
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        val isUnder = specialNode.kind == MathNode.ScriptNode.ScriptKind.SUBSCRIPT
        // The ScriptNode itself is laid out as the base at full style; only the outer script is
        // shrunk.
        val baseBox = layoutChild(specialNode, style)
        val stackStyle = withSuperscriptSize(style)
        val scriptBox = layoutChild(script, stackStyle)

        // Gap between base and script
        val fontSizePx = with(context) { style.size.toPx() }
        // The gap is 8% of the font size, 1.6 px at 20 px; both boxes are centered within the
        // wider one's width.
        val gap = fontSizePx * 0.08f

        val totalWidth = maxOf(baseBox.width, scriptBox.width)

        return if (isUnder) {
            // Underscript: base above, script below (script centered below base)
            val totalHeight = baseBox.height + gap + scriptBox.height
            // The base is on top, so the result keeps the base's depth and its baseline stays the
            // base's baseline.
            LayoutBox(
                width = totalWidth,
                height = totalHeight,
                depth = baseBox.depth,
                draw = { canvas, x, y ->
                    baseBox.draw(canvas, x + (totalWidth - baseBox.width) / 2, y)
                    scriptBox.draw(canvas, x + (totalWidth - scriptBox.width) / 2, y + baseBox.height + gap)
                }
            )
        } else {
            // Overscript: script above, base below (script centered above base)
            val totalHeight = scriptBox.height + gap + baseBox.height
            // The base sits below the script, so its baseline is pushed down by the script height
            // plus the gap.
            val totalDepth = scriptBox.height + gap + baseBox.depth
            LayoutBox(
                width = totalWidth,
                height = totalHeight,
                depth = totalDepth,
                draw = { canvas, x, y ->
                    scriptBox.draw(canvas, x + (totalWidth - scriptBox.width) / 2, y)
                    baseBox.draw(canvas, x + (totalWidth - baseBox.width) / 2, y + scriptBox.height + gap)
                }
            )
        }
    }

    /**
     * Layout pairs (superscript/subscript combinations)
     *
     * Handles nested scripts like (a_b)^c, (a^b)_c, etc.
     * where the current node's base (nested) is a pair and the current node's script (outerScript) is another script.
     */
    private fun layoutPair(
        isSuperscript: Boolean,
        nested: MathNode,          // The nested script (a_b in (a_b)^c)
        outerScript: MathNode,     // The outer script (c in (a_b)^c)
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Extract base and inner script from nested node
        val (e, innerScript) = if (isSuperscript) {
            // isSuperscript selects the same cast that layout already checked: a superscript over
            // a SubscriptNode, or the reverse.
            val subscriptNode = nested as MathNode.SubscriptNode
            subscriptNode.base to subscriptNode.script
        } else {
            val superscriptNode = nested as MathNode.SuperscriptNode
            superscriptNode.base to superscriptNode.superscript
        }

        // Get appropriate styles for scripts
        val scriptStyle = withSuperscriptSize(style)

        // Layout components
        val eNode = layoutChild(e, style)
        val outerNode = layoutChild(outerScript, scriptStyle)
        val innerNode = layoutChild(innerScript, scriptStyle)

        val fontSizePx = with(context) { style.size.toPx() }
        val scriptFontSizePx = with(context) { scriptStyle.size.toPx() }
        val fm = style.fontMetrics

        // The metrics are asked for the display-style value only in DISPLAY; the fallback is 36.3%
        // of the font size, 7.26 px at 20 px.
        val supShiftRaw = fm?.superscriptShift(fontSizePx, style.displayStyle == DisplayStyle.DISPLAY, false)
            ?: (fontSizePx * 0.363f)
        val subShiftMin = fm?.subscriptShift(fontSizePx, true) ?: (fontSizePx * 0.15f)

        // Rearrange into (e, superscript, subscript):
        // (a_b)^c → a^c_b, (a^b)_c → a^b_c
        val superNode = if (isSuperscript) outerNode else innerNode
        val subNode = if (isSuperscript) innerNode else outerNode

        // A simple glyph gets no baseline drop; a compound base uses the
        // font's superscript/subscript baseline drops.
        val isSimpleGlyph = isSingleGlyph(e)

        // For a compound base, the superscript floor is the base's depth minus the superscript
        // baseline drop measured at script size; a single glyph contributes 0.
        val supShift = if (isSimpleGlyph) 0f
                       else eNode.depth - (fm?.superscriptBaselineDrop(scriptFontSizePx) ?: 0f)
        val subShiftBase = if (isSimpleGlyph) 0f
                           else eNode.height - eNode.depth +
                                (fm?.subscriptBaselineDrop(scriptFontSizePx) ?: 0f)

        val superBottomMin = fm?.superBottomMin(fontSizePx) ?: (fontSizePx * 0.431f)

        val superCore = superNode.height - superNode.depth
        // The superscript shift is the largest of that floor, the font's superscript shift, and
        // the amount that keeps its bottom at least a quarter of superBottomMin above the
        // baseline.
        var finalSupShift = max(supShift, max(supShiftRaw, superCore + 0.25f * superBottomMin))
        var finalSubShift = max(subShiftBase, subShiftMin)
        val minGap = (fm?.minGap(fontSizePx) ?: (fontSizePx * 0.04f))
        val maxGap = fm?.maxGap(fontSizePx) ?: (minGap * 4f)

        // Check gap between superscript bottom and subscript top
        val supBottomPos = finalSupShift - superCore
        val subTopPos = subNode.depth - finalSubShift
        val gap = supBottomPos - subTopPos

        // When clearance is below maxGap, the subscript drops until the clearance is exactly
        // maxGap. Then, if the superscript's bottom is under 0.8 × superBottomMin, both scripts
        // move up by the same supDelta, which keeps the gap. At 20 px without metrics, with both
        // scripts 10 high and 7 deep over a single glyph: shifts 7.26 and 3, gap 0.26, sub shift
        // 5.94, supDelta 2.636, final shifts 9.896 and 3.304, gap 3.2.
        if (gap < maxGap) {
            val delta = maxGap - gap
            finalSubShift += delta
            val supBottomNow = finalSupShift - superCore
            val supBottomMax = 0.8f * superBottomMin
            val supDelta = supBottomMax - supBottomNow
            if (supDelta > 0) {
                finalSupShift += supDelta
                finalSubShift -= supDelta
            }
        }

        // Pen-pixel offsets: superscript moves up (−shift), subscript
        // moves down (+shift)
        val superYOffset = -finalSupShift
        val subYOffset = finalSubShift

        // Height/depth from the absolute bounding box
        val eTop = -eNode.depth
        val eBot = eNode.height - eNode.depth
        val supTop = superYOffset - superNode.depth
        val supBot = superYOffset + (superNode.height - superNode.depth)
        val subTop = subYOffset - subNode.depth
        val subBot = subYOffset + (subNode.height - subNode.depth)

        // Extents are taken over the base and both scripts relative to the base baseline;
        // totalDepth = −minY puts the combined baseline at the base's baseline.
        val metricMinY = minOf(supTop, subTop, eTop)
        val metricMaxY = maxOf(supBot, subBot, eBot)

        val totalHeight = metricMaxY - metricMinY
        val totalDepth = -metricMinY

        // The superscript starts at the base's advance; the subscript is pulled
        // back by the base's italic correction, but not before the base's left edge.
        val supXOffset = eNode.width
        // E.g. a base 12 wide with italic correction 2 puts the subscript at 10 and the
        // superscript at 12; a correction larger than the width clamps to 0.
        val subXOffset = (eNode.width - eNode.italicCorrection).coerceAtLeast(0f)

        val scriptKern = fm?.scriptKern(fontSizePx) ?: (fontSizePx * 0.05f)

        // Without metrics, scriptKern adds 5% of the font size, which is 1 px at 20 px.
        val totalWidth = maxOf(eNode.width, supXOffset + superNode.width, subXOffset + subNode.width) + scriptKern

        return LayoutBox(
            width = totalWidth,
            height = totalHeight,
            depth = totalDepth,
            draw = { canvas, x, y ->
                // Render base E at baseline (y)
                eNode.draw(canvas, x, y + totalDepth - eNode.depth)

                // Render superscript above at baseline + superYOffset (moved up)
                superNode.draw(canvas, x + supXOffset, y + totalDepth + superYOffset - superNode.depth)

                // Render subscript below at baseline + subYOffset (moved down)
                subNode.draw(canvas, x + subXOffset, y + totalDepth + subYOffset - subNode.depth)
            }
        )
    }

    /**
     * Layout stacked scripts (single superscript or subscript, possibly nested same-type)
     *
     * Handles cases like a^b, a_b, a^b^c, a_b_c.
     */
    private fun layoutStacked(
        isSuperscript: Boolean,
        base: MathNode,
        script: MathNode,
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Get appropriate style for the script
        val shiftStyle = withSuperscriptSize(style)

        // Layout components
        val baseNode = layoutChild(base, style)
        val scriptNode = layoutChild(script, shiftStyle)

        val fontSizePx = with(context) { style.size.toPx() }
        // Baseline drops are measured at the script's own pixel size, while shifts and gaps use
        // the base size.
        val scriptFontSizePx = with(context) { shiftStyle.size.toPx() }
        val fm = style.fontMetrics

        // Compute shifts using font metrics or fallback.
        // A simple glyph base gets no baseline drop; a compound base uses
        // the font's superscript/subscript baseline drops.
        val isSimpleBase = isSingleGlyph(base)

        // Computed for both directions: it sets the superscript's minimum clearance above the
        // baseline and bounds how high a subscript's top may rise.
        val superBottomMin = fm?.superBottomMin(fontSizePx)
            ?: (fontSizePx * 0.431f)  // No font metrics available — magic number is intentional

        val newShift = if (isSuperscript) {
            val supShiftRaw = fm?.superscriptShift(fontSizePx, style.displayStyle == DisplayStyle.DISPLAY, false)
                ?: (fontSizePx * 0.363f)  // No font metrics available — magic number is intentional
            val baseDrop = if (isSimpleBase) 0f
                           else baseNode.depth - (fm?.superscriptBaselineDrop(scriptFontSizePx) ?: 0f)
            val superHeight = scriptNode.height - scriptNode.depth
            val minShift = superHeight + 0.25f * superBottomMin
            // At 20 px without metrics, with a single-glyph base and a script 10 high and 7 deep:
            // raw shift 7.26, minShift 3 + 2.155 = 5.155, drop 0, so the shift is 7.26.
            maxOf(baseDrop, supShiftRaw, minShift)
        } else {
            val subShiftMin = fm?.subscriptShift(fontSizePx, false) ?: (fontSizePx * 0.15f)
            val baseDrop = if (isSimpleBase) 0f
                           else baseNode.height - baseNode.depth +
                                (fm?.subscriptBaselineDrop(scriptFontSizePx) ?: 0f)
            val subDepth = scriptNode.depth
            // This minShift keeps the subscript's top no more than 0.8 × superBottomMin above the
            // base baseline. A compound base's floor is its part below the baseline plus the
            // subscript baseline drop.
            val minShift = subDepth - 0.8f * superBottomMin
            maxOf(baseDrop, subShiftMin, minShift)
        }

        // Pen-pixel offset bakes in the sign: superscript is negative (above),
        // subscript is positive (below baseline).
        val yOffset = if (isSuperscript) -newShift else newShift

        // Absolute bounding box of the script in pen-pixel coordinates
        val scriptTop = yOffset - scriptNode.depth
        val scriptBot = yOffset + (scriptNode.height - scriptNode.depth)
        val baseTop = -baseNode.depth
        val baseBot = baseNode.height - baseNode.depth

        // Continuing the example with a base 14 high and 10 deep: the script spans −14.26 to −4.26
        // and the base −10 to 4, so the height is 18.26 and the depth 14.26.
        val metricMinY = minOf(scriptTop, baseTop)
        val metricMaxY = maxOf(scriptBot, baseBot)

        val totalHeight = metricMaxY - metricMinY
        val totalDepth = -metricMinY

        // A superscript starts at the base's advance; a subscript is pulled
        // back by the base's italic correction, but not before the base's left edge.
        val scriptXOffset = if (isSuperscript) baseNode.width
                            else (baseNode.width - baseNode.italicCorrection).coerceAtLeast(0f)

        val scriptKern = fm?.scriptKern(fontSizePx) ?: (fontSizePx * 0.05f)

        // Width: the wider of base and positioned script, plus the script kern.
        val scriptWidth = max(baseNode.width, scriptXOffset + scriptNode.width) + scriptKern

        return LayoutBox(
            width = scriptWidth,
            height = totalHeight,
            depth = totalDepth,
            draw = { canvas, x, y ->
                val baseY = y + totalDepth
                baseNode.draw(canvas, x, baseY - baseNode.depth)

                scriptNode.draw(canvas, x + scriptXOffset, baseY + yOffset - scriptNode.depth)
            }
        )
    }
    /**
     * Only one-character TextNodes and any OperatorNode count as single glyphs; they skip baseline
     * drops, so their scripts sit at the fixed metric shifts whatever their box size.
     */
    private fun isSingleGlyph(node: MathNode): Boolean {
        return when (node) {
            is MathNode.TextNode -> node.text.length == 1
            is MathNode.OperatorNode -> true
            else -> false
        }
    }
}
