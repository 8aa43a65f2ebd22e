/*
 * Lays out a math base with its attached scripts for three node kinds: sub/superscript pairs, pre-
 * and post-scripts, and an ordered run of alternating scripts. layout picks one layout function by
 * node type. That function lays out the base at the given style and each script at 0.7 of that
 * font size through the layoutChild callback, then derives width, height and ascent from the
 * children and the font's script shifts. It returns a LayoutBox whose draw lambda captures the
 * measured children and offsets and calls the matching place function, so children are measured
 * once and positioned only when the box is drawn at a given corner.
 */
package app.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import math.node.MathNode
import app.layout.highlight.LayoutBox
import math.style.DisplayStyle
import math.style.TextStyle
import math.style.scaleFontSize
import kotlin.reflect.KClass

/**
 * Layout for pre/post-scripts and sub/superscript combinations.
 *
 * Handles:
 * - PreAndPostScripts
 * - AlternatingScripts
 * - SubSuperscripts
 */
class ScriptsLayout : NodeRenderer {

    // A superscript and the adjacent subscript that share one horizontal position.
    data class IndexColumn(
        var supLayout: LayoutBox? = null,
        var subLayout: LayoutBox? = null
    )

    /**
     * Node classes this renderer claims; layout throws for any node outside this set, so the set
     * and the when branches in layout must change together.
     */
    private val nodeTypes = setOf(
        MathNode.PreAndPostScripts::class,
        MathNode.AlternatingScripts::class,
        MathNode.SubSuperscripts::class
    )

    override fun supportedNodes(): Set<KClass<out MathNode>> {
        return nodeTypes
    }

    /**
     * Only the base and scripts are laid out here, all through layoutChild; measurer and
     * layoutChildren are not used.
     */
    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox {
        return when (node) {
            is MathNode.PreAndPostScripts ->
                layoutPreAndPostScripts(node, style, context, layoutChild)
            is MathNode.AlternatingScripts ->
                layoutAlternatingScripts(node, style, context, layoutChild)
            is MathNode.SubSuperscripts ->
                layoutSubSuperscript(node, style, context, layoutChild)
            else -> throw IllegalArgumentException(
                "Unsupported node type: ${node::class.simpleName}"
            )
        }
    }

    private fun layoutPreAndPostScripts(
        node: MathNode.PreAndPostScripts,
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutChild(node.base, style)
        // Scripts use 0.7 times the base font size, but the shifts and spacing below are computed
        // from the base style's font size.
        val scriptStyle = style.scaleFontSize(DisplayStyle.SCRIPT.scale)

        val postSub = node.postSub?.let { layoutChild(it, scriptStyle) }
        val postSup = node.postSup?.let { layoutChild(it, scriptStyle) }
        val preSub = node.preSub?.let { layoutChild(it, scriptStyle) }
        val preSup = node.preSup?.let { layoutChild(it, scriptStyle) }

        // Scripts on one side share a slot as wide as the wider of them, and a missing script
        // counts as zero, so with no scripts on a side the slot collapses to zero while the
        // spacing remains.
        val maxPostScriptWidth = maxOf(postSub?.width ?: 0f, postSup?.width ?: 0f)
        val maxPreScriptWidth = maxOf(preSub?.width ?: 0f, preSup?.width ?: 0f)

        val fontSizePx = with(context) { style.size.toPx() }
        val scriptSpacing = fontSizePx * 0.05f

        // Example: fontSizePx 20 gives spacing 1; post widths 8 and 6, base 10 and pre width 5
        // give 8 + 1 + 10 + 1 + 5 = 25.
        val width = maxPostScriptWidth + scriptSpacing + baseLayout.width +
                scriptSpacing + maxPreScriptWidth

        val metrics = style.fontMetrics
        // Shifts come from the font metrics when the style has them, otherwise from fixed
        // fractions of the font size; 20px gives 7.26 up and 3 down.
        val supShiftPx = metrics?.superscriptShift(fontSizePx) ?: (fontSizePx * 0.363f)
        val subShiftPx = metrics?.subscriptShift(fontSizePx) ?: (fontSizePx * 0.15f)

        // A superscript reaches above the baseline by its shift plus its full height; an absent
        // script contributes 0.
        val postSupShift = postSup?.let { supShiftPx + it.height } ?: 0f
        val preSupShift = preSup?.let { supShiftPx + it.height } ?: 0f
        // The base's depth serves as its distance from top to baseline, as baseY below shows.
        // Example: shift 7.26, superscript height 6 and base depth 12 give ascent 13.26.
        val ascent = maxOf(baseLayout.depth, maxOf(postSupShift, preSupShift))

        val postSubShift = postSub?.let { subShiftPx + it.height } ?: 0f
        val preSubShift = preSub?.let { subShiftPx + it.height } ?: 0f
        // Descent is the larger of the base's part below its baseline (height minus depth) and a
        // subscript's shift plus height.
        val descent = maxOf(baseLayout.height - baseLayout.depth, maxOf(postSubShift, preSubShift))

        val height = ascent + descent

        // The base starts after the post-script slot and one spacing, and baseY puts its baseline
        // on the box's baseline at ascent.
        val baseX = maxPostScriptWidth + scriptSpacing
        val baseY = ascent - baseLayout.depth

        // The draw lambda captures everything measured here, so drawing does no further measuring.
        return LayoutBox(width, height, ascent) { canvas, x, y ->
            placePreAndPostScripts(
                baseLayout, baseX, baseY,
                postSup, postSub, preSup, preSub,
                maxPostScriptWidth, ascent,
                supShiftPx, subShiftPx, scriptSpacing,
                canvas, x, y
            )
        }
    }

    private fun layoutAlternatingScripts(
        node: MathNode.AlternatingScripts,
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutChild(node.base, style)
        val scriptStyle = style.scaleFontSize(DisplayStyle.SCRIPT.scale)

        // With no scripts the base's own box is returned unchanged, with no spacing added.
        if (node.scripts.isEmpty()) return baseLayout

        val fontSizePx = with(context) { style.size.toPx() }
        val metrics = style.fontMetrics
        val supShiftPx = metrics?.superscriptShift(fontSizePx) ?: (fontSizePx * 0.363f)
        val subShiftPx = metrics?.subscriptShift(fontSizePx) ?: (fontSizePx * 0.15f)

        // The gap between base and first column is one em converted by the context, not the 0.05
        // font-size gap used by the other two layouts.
        val scriptSpacing = with(context) { style.size.toPx() }

        // Each script keeps its flag (true for superscript) in node order, and the pairing below
        // depends on that order.
        val scriptLayouts = node.scripts.map { (isSup, content) ->
            isSup to layoutChild(content, scriptStyle)
        }

        val indexColumns = mutableListOf<IndexColumn>()
        var i = 0
        // Each column takes the current script plus the next one if it has the opposite kind.
        // Example: [sup a, sub b, sub c, sup d, sup e] gives columns (a, b), (d over c) and (e
        // alone).
        while (i < scriptLayouts.size) {
            val (isSup, layout) = scriptLayouts[i]
            val column = IndexColumn()
            if (isSup) {
                column.supLayout = layout
                if (i + 1 < scriptLayouts.size && !scriptLayouts[i + 1].first) {
                    column.subLayout = scriptLayouts[i + 1].second
                    i += 2
                } else {
                    i += 1
                }
            } else {
                column.subLayout = layout
                if (i + 1 < scriptLayouts.size && scriptLayouts[i + 1].first) {
                    column.supLayout = scriptLayouts[i + 1].second
                    i += 2
                } else {
                    i += 1
                }
            }
            indexColumns.add(column)
        }

        // Extents here are offsets from the baseline with downward positive. maxAscent starts at
        // the base's top and only moves up through minOf; maxDescent starts at the base's bottom.
        var maxAscent = -baseLayout.depth
        var maxDescent = baseLayout.height - baseLayout.depth

        for (column in indexColumns) {
            column.supLayout?.let {
                // A superscript's baseline sits supShiftPx above the main baseline. Its top is
                // that offset minus its depth, and its bottom is that offset plus height minus
                // depth.
                val supRaise = -supShiftPx
                val supAsc = supRaise - it.depth
                val supDes = supRaise + (it.height - it.depth)
                maxAscent = minOf(maxAscent, supAsc)
                maxDescent = maxOf(maxDescent, supDes)
            }
            column.subLayout?.let {
                // A subscript's baseline sits subShiftPx below the main baseline, and its top and
                // bottom follow the same rule.
                val subDrop = subShiftPx
                val subAsc = subDrop - it.depth
                val subDes = subDrop + (it.height - it.depth)
                maxAscent = minOf(maxAscent, subAsc)
                maxDescent = maxOf(maxDescent, subDes)
            }
        }

        // Example: base height 20 and depth 15 start the range at -15..5. A superscript with shift
        // 7, height 6 and depth 4 spans -11..-5. A subscript with shift 3 spans -1..5. The result
        // is height 20 and ascent 15.
        val height = maxDescent - maxAscent
        val ascent = -maxAscent

        val columnWidths = indexColumns.map { column ->
            maxOf(column.supLayout?.width ?: 0f, column.subLayout?.width ?: 0f)
        }

        // Each column's x is the running width before that column is added, and the final sum is
        // the box width. Example: base 30, spacing s and widths 8 and 5 give positions 30+s and
        // 38+s and width 43+s.
        var totalWidth = baseLayout.width + scriptSpacing
        val columnXPositions = mutableListOf<Float>()
        for (columnIndex in indexColumns.indices) {
            columnXPositions.add(totalWidth)
            totalWidth += columnWidths[columnIndex]
        }

        // The superscript shift is passed negated so that placeAlternatingScripts adds both shifts
        // to the baseline the same way.
        return LayoutBox(totalWidth, height, ascent) { canvas, x, y ->
            placeAlternatingScripts(
                baseLayout, ascent,
                indexColumns, columnXPositions,
                -supShiftPx, subShiftPx,
                canvas, x, y
            )
        }
    }

    private fun layoutSubSuperscript(
        node: MathNode.SubSuperscripts,
        style: TextStyle,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        val baseLayout = layoutChild(node.base, style)
        val scriptStyle = style.scaleFontSize(DisplayStyle.SCRIPT.scale)

        val supLayout = node.sup?.let { layoutChild(it, scriptStyle) }
        val subLayout = node.sub?.let { layoutChild(it, scriptStyle) }

        // Both scripts share one slot left of the base, sized to the wider script.
        val maxScriptWidth = maxOf(supLayout?.width ?: 0f, subLayout?.width ?: 0f)

        val fontSizePx = with(context) { style.size.toPx() }
        val scriptSpacing = fontSizePx * 0.05f

        // Unlike the pre/post layout, no spacing follows the base.
        val width = maxScriptWidth + scriptSpacing + baseLayout.width

        val metrics = style.fontMetrics
        val supShiftPx = metrics?.superscriptShift(fontSizePx) ?: (fontSizePx * 0.363f)
        val subShiftPx = metrics?.subscriptShift(fontSizePx) ?: (fontSizePx * 0.15f)

        val supShift = supLayout?.let { supShiftPx + it.height } ?: 0f
        // Ascent and descent follow the same rule as in layoutPreAndPostScripts, with a single
        // script on each side.
        val ascent = maxOf(baseLayout.depth, supShift)

        val subShift = subLayout?.let { subShiftPx + it.height } ?: 0f
        val descent = maxOf(baseLayout.height - baseLayout.depth, subShift)

        val height = ascent + descent

        val baseX = maxScriptWidth + scriptSpacing
        val baseY = ascent - baseLayout.depth

        return LayoutBox(width, height, ascent) { canvas, x, y ->
            placeSubSuperscript(
                baseLayout, baseX, baseY,
                supLayout, subLayout,
                maxScriptWidth, ascent,
                supShiftPx, subShiftPx,
                canvas, x, y
            )
        }
    }

    /**
     * x and y are the box's top-left corner, and ascent is the baseline's offset below y.
     */
    private fun placePreAndPostScripts(
        baseLayout: LayoutBox,
        baseX: Float,
        baseY: Float,
        postSup: LayoutBox?,
        postSub: LayoutBox?,
        preSup: LayoutBox?,
        preSub: LayoutBox?,
        maxPostScriptWidth: Float,
        ascent: Float,
        supShiftPx: Float,
        subShiftPx: Float,
        scriptSpacing: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        baseLayout.draw(canvas, x + baseX, y + baseY)

        postSup?.let {
            // Post-scripts are right-aligned in the slot that starts at x, so the narrower of the
            // pair ends flush with the wider one.
            val supX = x + maxPostScriptWidth - it.width
            // The superscript's bottom sits supShiftPx above the baseline, and the subscript's top
            // sits subShiftPx below it.
            val supY = y + ascent - supShiftPx - it.height
            it.draw(canvas, supX, supY)
        }
        postSub?.let {
            val subX = x + maxPostScriptWidth - it.width
            val subY = y + ascent + subShiftPx
            it.draw(canvas, subX, subY)
        }

        // Pre-scripts start one spacing past the base's right edge and are left-aligned there.
        val preBaseX = x + baseX + baseLayout.width + scriptSpacing

        preSup?.let {
            val supX = preBaseX
            val supY = y + ascent - supShiftPx - it.height
            it.draw(canvas, supX, supY)
        }
        preSub?.let {
            val subX = preBaseX
            val subY = y + ascent + subShiftPx
            it.draw(canvas, subX, subY)
        }
    }

    private fun placeAlternatingScripts(
        baseLayout: LayoutBox,
        ascent: Float,
        indexColumns: List<IndexColumn>,
        columnXPositions: List<Float>,
        naturalSupShift: Float,
        naturalSubShift: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // The base is drawn at the box's left edge with its baseline on the shared baseline.
        baseLayout.draw(canvas, x, y + ascent - baseLayout.depth)

        for (i in indexColumns.indices) {
            val column = indexColumns[i]
            val colX = x + columnXPositions[i]

            column.supLayout?.let {
                // Both scripts are left-aligned at the column's x. Subtracting depth puts each
                // script's own baseline at the shifted position, matching the extents measured in
                // layoutAlternatingScripts.
                val supY = y + ascent + naturalSupShift - it.depth
                it.draw(canvas, colX, supY)
            }
            column.subLayout?.let {
                val subY = y + ascent + naturalSubShift - it.depth
                it.draw(canvas, colX, subY)
            }
        }
    }

    private fun placeSubSuperscript(
        baseLayout: LayoutBox,
        baseX: Float,
        baseY: Float,
        sup: LayoutBox?,
        sub: LayoutBox?,
        maxScriptWidth: Float,
        ascent: Float,
        supShiftPx: Float,
        subShiftPx: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        baseLayout.draw(canvas, x + baseX, y + baseY)

        sup?.let {
            // Scripts are right-aligned at the slot's right edge, just left of the spacing before
            // the base.
            val supX = x + maxScriptWidth - it.width
            val supY = y + ascent - supShiftPx - it.height
            it.draw(canvas, supX, supY)
        }
        sub?.let {
            val subX = x + maxScriptWidth - it.width
            val subY = y + ascent + subShiftPx
            it.draw(canvas, subX, subY)
        }
    }
}
