/*
 * Lays out and draws grid-like and fenced math nodes: matrices, aligned blocks, cases, fenced
 * groups, tables and vertically stacked rows. The layout entry point dispatches on the node type.
 * Each path measures its children through the supplied layoutChild callback and derives a width,
 * height and baseline from the child boxes. It returns a LayoutBox whose draw lambda captures
 * those measurements and later places the children at a given origin. Fenced groups and cases
 * reuse the grid path for their body, then size delimiters from the body's extent around the math
 * axis. Tables also share their computed offset arrays with drawing, which uses them to place
 * vertical and horizontal rules.
 */
package app.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.layout.highlight.LayoutBox
import math.glyph.AxisMetrics
import math.glyph.DelimiterBuilder
import math.glyph.FontVariant
import math.node.MathNode
import math.style.TextStyle
import math.style.withFontVariant
import kotlin.reflect.KClass

/** Minimum fraction of the enclosed extent that a delimiter must cover. */
private const val ELEMENT_LENGTH_RATIO = 0.901f

/** Number of columns given alternating right/left alignment in aligned environments. */
private const val MAX_ALIGNED_COLUMNS = 10

/**
 * Layout for complex delimited structures: Matrix, Cases, Delimited, Table, etc.
 *
 * Handles special spacing and alignment logic for:
 * - Matrices and aligned environments (adaptive column/row spacing)
 * - Structures with delimiters (adaptive sizing)
 * - Tables with borders and alignment
 * - Horizontal rows with uniform spacing
 */
internal class NodeLayout : NodeRenderer {

    /**
     * Node classes this renderer accepts; layout throws IllegalArgumentException for any other
     * node, so this set and the when branches below must stay in step.
     */
    override fun supportedNodes(): Set<KClass<out MathNode>> = setOf(
        MathNode.Delimited::class,
        MathNode.Matrix::class,
        MathNode.Cases::class,
        MathNode.Aligned::class,
        MathNode.AlignedBlock::class,
        MathNode.Row::class,
        MathNode.Stacked::class,
        MathNode.ChildList::class,
        MathNode.Table::class
    )

    /**
     * Aligned and AlignedBlock get alternating RIGHT/LEFT alignment for their first
     * MAX_ALIGNED_COLUMNS columns; any column past that falls back to CENTER in drawRows. Stacked
     * rows use right, centre, left for three columns and centre beyond. Matrix takes only the
     * alignment letters of its spec and ignores its vertical bars. ChildList is handed straight to
     * the caller's layoutRow.
     */
    override fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutRow: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox = when (node) {
        is MathNode.Delimited -> layoutDelimited(node, style, measurer, ctx, layoutChild)
        is MathNode.Matrix -> layoutGrid(
            node.rows, style, measurer, ctx, layoutChild,
            columnAlign = parseColumnSpec(node.columnSpec).first
        )
        is MathNode.Table -> layoutTable(node, style, measurer, ctx, layoutChild)
        is MathNode.Aligned -> layoutGrid(
            node.rows, style, measurer, ctx, layoutChild,
            columnAlign = List(MAX_ALIGNED_COLUMNS) { i -> if (i % 2 == 0) Alignment.RIGHT else Alignment.LEFT }
        )
        is MathNode.AlignedBlock -> layoutGrid(
            node.rows, style, measurer, ctx, layoutChild,
            columnAlign = List(MAX_ALIGNED_COLUMNS) { i -> if (i % 2 == 0) Alignment.RIGHT else Alignment.LEFT }
        )
        is MathNode.Cases -> layoutCases(node, style, measurer, ctx, layoutChild)
        is MathNode.Stacked -> layoutGrid(
            node.rows, style, measurer, ctx, layoutChild,
            columnAlign = listOf(Alignment.RIGHT, Alignment.CENTER, Alignment.LEFT)
        )
        is MathNode.Row -> layoutHorizontal(node, style, ctx, layoutChild)
        is MathNode.ChildList -> layoutRow(node.children, style)
        else -> throw IllegalArgumentException(
            "Unsupported node type: ${node::class.simpleName}"
        )
    }

    /** Returns delimiter character string, or empty for NONE to eliminate special cases. */
    private fun getDelimiter(delimiter: MathNode.Delimited.Delimiter, isLeft: Boolean): String =
        when (delimiter) {
            // Left and right forms differ only for the bracketing pairs; BAR and DOUBLE_BAR return
            // the same string for both sides.
            MathNode.Delimited.Delimiter.PAREN -> if (isLeft) "(" else ")"
            MathNode.Delimited.Delimiter.BRACKET -> if (isLeft) "[" else "]"
            MathNode.Delimited.Delimiter.BRACE -> if (isLeft) "{" else "}"
            MathNode.Delimited.Delimiter.BAR -> "|"
            MathNode.Delimited.Delimiter.DOUBLE_BAR -> "\u2016"
            // The empty string is the signal for callers to skip building that delimiter box.
            MathNode.Delimited.Delimiter.NONE -> ""
        }

    // ===== Delimited structures (with adaptive delimiters) =====

    private fun layoutDelimited(
        node: MathNode.Delimited,
        style: TextStyle,
        measurer: TextMeasurer,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Align per-column if columnSpec provided (broadcast single spec to all columns)
        val columnAlign = node.columnSpec?.let { spec ->
            val parsed = parseColumnSpec(spec).first
            // A one-letter spec is repeated across the widest row, so "l" on rows of 2 and 3 cells
            // yields three LEFT entries. A spec with no letters yields an empty list, which
            // drawRows treats as all CENTER. A null spec also leaves every cell centred.
            if (parsed.size == 1) List(node.rows.maxOfOrNull { it.size } ?: 0) { parsed.single() }
            else parsed
        }

        // The body is always built as a grid, even for a single expression, so fenced content and
        // matrices share one measuring path.
        val body = layoutGrid(node.rows, style, measurer, ctx, layoutChild, columnAlign)
        // Without delimiters the grid box is returned unchanged, with no extra width.
        if (node.delimiter == MathNode.Delimited.Delimiter.NONE) return body

        // Size the delimiters to the body's extent around the math axis and centre them on it
        val axis = AxisMetrics.axisHeight(ctx, style, measurer)
        // The same requested size is used for both sides, so an opening and a closing delimiter of
        // one group match in size.
        val offset = computeAxisOffset(body, style, ctx, axis)
        val openSym = getDelimiter(node.delimiter, true)
        val closeSym = getDelimiter(node.delimiter, false)
        // withAxisAt re-bases each delimiter box so that its vertical centre sits on the math
        // axis, independent of the baseline the builder produced.
        val openBox = if (openSym.isNotEmpty()) withAxisAt(
            DelimiterBuilder.layoutDelimiter(openSym, style, measurer, offset, ctx), axis
        ) else null
        val closeBox = if (closeSym.isNotEmpty()) withAxisAt(
            DelimiterBuilder.layoutDelimiter(closeSym, style, measurer, offset, ctx), axis
        ) else null

        // A missing side contributes zero width, so a group with only a body is as wide as the
        // body.
        val width = (openBox?.width ?: 0f) + body.width + (closeBox?.width ?: 0f)
        // The combined baseline is the largest ascent of the three parts, and the height adds the
        // largest descent. For example, body ascent 20 and descent 10 with a delimiter of ascent
        // 24 and descent 14 give baseline 24 and height 38.
        val baseline = maxOf(body.baseline, maxOf(openBox?.baseline ?: 0f, closeBox?.baseline ?: 0f))
        val height = baseline + maxOf(
            body.height - body.baseline,
            maxOf(
                openBox?.let { it.height - it.baseline } ?: 0f,
                closeBox?.let { it.height - it.baseline } ?: 0f
            )
        )

        // The draw lambda captures the shared baseline; drawFenced shifts each part so that its
        // own baseline lands on it.
        return LayoutBox(width, height, baseline, draw = { canvas, x, y ->
            drawFenced(openBox, baseline, body, closeBox, canvas, x, y)
        })
    }

    // ===== Horizontal row =====

    private fun layoutHorizontal(
        node: MathNode.Row,
        style: TextStyle,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Despite the node name, children are stacked vertically: one box per child, drawn top to
        // bottom.
        val cells = node.children.map { layoutChild(it, style) }

        // Empty row - return empty box
        if (cells.isEmpty()) {
            // An empty row yields a zero-size box that draws nothing, so callers need no special
            // case.
            return LayoutBox(0f, 0f, 0f, draw = { _, _, _ -> })
        }

        // The row is as wide as its widest child; narrower children are placed inside that width
        // by drawRowOfBoxes.
        val maxWidth = cells.maxOf { it.width }

        // Calculate adaptive spacing based on style size
        // The gap scales with the style size, 0.3 of it, and is converted to pixels with the
        // density.
        val spacing = with(ctx) { (style.size * 0.3f).toPx() }

        // Heights are summed as Double and converted back. Two children of heights 10 and 12 with
        // a 5-pixel gap give a total height of 27.
        val totalHeight = cells.sumOf { it.height.toDouble() }.toFloat() + spacing * (cells.size - 1)
        // The baseline comes from the first child alone, so the stack hangs downward from the
        // first child's baseline.
        val baseline = cells.first().baseline

        return LayoutBox(maxWidth, totalHeight, baseline, draw = { canvas, x, y ->
            drawRowOfBoxes(cells, maxWidth, spacing, canvas, x, y)
        })
    }

    // ===== Cases =====

    private fun layoutCases(
        node: MathNode.Cases,
        style: TextStyle,
        measurer: TextMeasurer,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // TEXT cases lay their cells out in the plain font variant. The brace and the axis below
        // still use the outer style.
        val childStyle = if (node.kind == MathNode.Cases.Kind.TEXT)
            withFontVariant(style, FontVariant.ROMAN) else style

        // Each row: the pair's first element, " if ", the pair's second element
        val rows = node.pairs.map { (expr, cond) ->
            listOf(expr, MathNode.TextNode(" if "), cond)
        }
        // Columns are the expression, the literal " if " and the condition: the outer two are
        // left-aligned and the connector is centred.
        val alignment = listOf(Alignment.LEFT, Alignment.CENTER, Alignment.LEFT)
        val body = layoutGrid(rows, childStyle, measurer, ctx, layoutChild, alignment)
        // The axis comes from the outer style, not childStyle, so the brace centres on the
        // surrounding text's axis.
        val axis = AxisMetrics.axisHeight(ctx, style, measurer)
        val offset = computeAxisOffset(body, style, ctx, axis)
        // For REVERSED the closing brace is requested, since isLeft is passed as false, and
        // drawPair puts it after the body.
        val reversed = node.kind == MathNode.Cases.Kind.REVERSED
        val brace = withAxisAt(
            DelimiterBuilder.layoutDelimiter(
                getDelimiter(MathNode.Delimited.Delimiter.BRACE, !reversed), style, measurer, offset, ctx
            ), axis
        )

        // Only one brace is used, so the width is the brace plus the body with no gap.
        val width = brace.width + body.width
        // The baseline and height follow the same ascent and descent rule as fenced groups, taken
        // over brace and body.
        val baseline = maxOf(body.baseline, brace.baseline)
        val height = baseline + maxOf(
            body.height - body.baseline,
            brace.height - brace.baseline
        )

        return LayoutBox(width, height, baseline, draw = { canvas, x, y ->
            drawPair(reversed, body, baseline, brace, canvas, x, y)
        })
    }

    // ===== Matrix/align/cases (full table layout with adaptive spacing) =====

    private fun layoutGrid(
        rows: List<List<MathNode>>,
        style: TextStyle,
        measurer: TextMeasurer,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        columnAlign: List<Alignment>? = null,
        colSpacing: Float = 0.5f,
        rowSpacing: Float = 0.2f,
        alignToFirstRow: Boolean = false
    ): LayoutBox {
        // Every cell is measured up front with the same style; rows may hold different numbers of
        // cells.
        val cells = rows.map { row -> row.map { layoutChild(it, style) } }
        val nRow = cells.size

        // Empty matrix - return empty box
        if (nRow == 0) {
            // With no rows there is no column count, and maxOf below would throw on an empty list.
            return LayoutBox(0f, 0f, 0f, draw = { _, _, _ -> })
        }

        // The column count is set by the longest row; shorter rows simply leave their trailing
        // columns empty.
        val nCol = cells.maxOf { it.size }

        // Each column is as wide as its widest cell. Rows too short to reach the column contribute
        // 0.
        val columnWidth = FloatArray(nCol) { col ->
            cells.maxOfOrNull { row -> if (col < row.size) row[col].width else 0f } ?: 0f
        }

        val rowHeight = FloatArray(nRow)
        val rowBaseline = FloatArray(nRow)

        // Row ascent and total height
        for (i in 0 until nRow) {
            // Each row's ascent and descent are the largest over its cells, so cells of one row
            // share a baseline.
            var ascent = 0f
            var descent = 0f
            for (cell in cells[i]) {
                ascent = maxOf(ascent, cell.baseline)
                descent = maxOf(descent, cell.height - cell.baseline)
            }
            rowBaseline[i] = ascent
            rowHeight[i] = ascent + descent
        }

        // Adaptive spacing calculation
        // colSpacing and rowSpacing are fractions of the style size, converted to pixels here; the
        // defaults are 0.5 and 0.2 of the size.
        val colSpacingPx = with(ctx) { (style.size * colSpacing).toPx() }

        val rowSpacingPx = with(ctx) { (style.size * rowSpacing).toPx() }

        // Gaps appear only between neighbours. Columns of 10 and 20 pixels with an 8-pixel gap
        // give a width of 38.
        val width = columnWidth.sum() + colSpacingPx * maxOf(0, nCol - 1)
        // The total height is the row heights plus one row gap between each adjacent pair, and
        // nothing at the top or bottom.
        val height = rowHeight.sum() + rowSpacingPx * maxOf(0, nRow - 1)

        // Calculate baseline
        val baseline = if (alignToFirstRow) {
            // This branch anchors the box on the first row's baseline instead of the axis.
            rowBaseline[0]
        } else {
            // For regular matrices, center on axis height
            height / 2 + AxisMetrics.axisHeight(ctx, style, measurer)
        }

        // The vertical middle of the block sits one axis height above the baseline. A height of 40
        // with an axis of 6 gives a baseline of 26.
        return LayoutBox(width, height, baseline, draw = { canvas, x, y ->
            drawRows(nRow, rowBaseline, cells, columnAlign, columnWidth, colSpacingPx, rowHeight, rowSpacingPx, canvas, x, y)
        })
    }

    // ===== Table (with \hline support) =====

    /**
     * Table layout with \hline support and column-specific alignment.
     *
     * Features:
     * - Per-column alignment from columnSpec: "lrc" → left, right, center
     * - Vertical pipes in spec: "|c|r|" → draw vertical lines
     * - HLine markers in rows: single \hline, ranges via \cline
     */
    private fun layoutTable(
        node: MathNode.Table,
        style: TextStyle,
        measurer: TextMeasurer,
        ctx: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox
    ): LayoutBox {
        // Parse column specification
        val (alignment, vlinePositions) = parseColumnSpec(node.columnSpec)

        // Separate content rows from hline markers, tracking column ranges
        val contentRows = mutableListOf<List<MathNode>>()
        // Each entry records the index of the content row that the rule sits above, so index 0 is
        // the top edge and contentRows.size at the end is the bottom edge.
        val hLineInfos = mutableListOf<HLineInfo>()

        for (row in node.rows) {
            when {
                // Only a row made solely of an HLine counts as a rule. A full-width rule is stored
                // as column range 1 to Int.MAX_VALUE, and drawTable checks for exactly that pair.
                row.size == 1 && row[0] is MathNode.HLine -> {
                    // Full-width \hline at the current row position
                    hLineInfos.add(HLineInfo(contentRows.size, 1, Int.MAX_VALUE))
                }
                row.size == 1 && row[0] is MathNode.HLineRange -> {
                    // Partial \cline{i-j}
                    val range = row[0] as MathNode.HLineRange
                    // The range values are stored as given, which are 1-based; drawTable converts
                    // them to column indices.
                    hLineInfos.add(HLineInfo(contentRows.size, range.start, range.end))
                }
                else -> contentRows.add(row)
            }
        }

        // A table of only rules, or of nothing, collapses to an empty box and its rules are
        // dropped.
        if (contentRows.isEmpty()) {
            return LayoutBox(0f, 0f, 0f, draw = { _, _, _ -> })
        }

        // 1. Spacing between columns and rows
        val colGap = with(ctx) { (style.size * 0.5f).toPx() }
        val rowGap = with(ctx) { (style.size * 0.2f).toPx() }

        // Line width for rules
        val lineWidth = with(ctx) { 1.dp.toPx() }
        // A vertical rule takes a slot of padding, line width and padding; the same widths are
        // used when computing column offsets and rule centres.
        val linePadding = with(ctx) { 2.dp.toPx() }

        // Measure cells with local alignment awareness
        val layoutCells = contentRows.map { row ->
            row.map { node ->
                // Check if cell contains a local SpannedCell
                if (node is MathNode.SpannedCell) {
                    // The content of a spanned cell is wrapped in a GroupNode so that it is
                    // measured as one box. Its own spec supplies the cell's alignment, centre if
                    // the spec has no letters, plus local rules and the letter count used for edge
                    // mapping.
                    val cellLayout = layoutChild(MathNode.GroupNode(node.content), style)
                    val (localAlign, localVlines) = parseColumnSpec(node.spec)
                    CellInfo(cellLayout, node.span, localAlign.firstOrNull() ?: Alignment.CENTER,
                        mcVLines = localVlines, mcAlignCount = localAlign.size)
                } else {
                    // Single cells keep CENTER here, but drawTable reads their alignment from the
                    // table spec instead.
                    CellInfo(layoutChild(node, style), 1, Alignment.CENTER)
                }
            }
        }

        // 2. Compute local vlines: if a row has spanned cells, use local specs instead of global
        val localVlinesPerRow = layoutCells.map { row ->
            val hasSpanned = row.any { it.colSpan > 1 }
            // Rows without spanning cells share the table-wide rule set as is.
            if (!hasSpanned) {
                vlinePositions  // No spanned cells in this row, use global
            } else {
                // Recompute: for cells with local specs, use their local vlines
                val result = mutableSetOf<Int>()
                // col tracks the absolute starting column of each cell as spans advance it.
                var col = 0
                for (cell in row) {
                    if (cell.colSpan > 1) {
                        // Spanned cell: remap local edge vlines to absolute positions
                        if (cell.mcVLines.contains(0)) {
                            result.add(col)
                        }
                        if (cell.mcVLines.contains(cell.mcAlignCount)) {
                            result.add(col + cell.colSpan)
                        }
                    } else {
                        // 1x1 cell: use global vlines for this position
                        if (vlinePositions.contains(col)) result.add(col)
                        if (vlinePositions.contains(col + 1)) result.add(col + 1)
                    }
                    col += cell.colSpan
                }
                result
            }
        }

        // 3. Calculate column widths (consider both spanned and single-span cells)
        val maxNCol = maxOf(alignment.size, layoutCells.maxOfOrNull { row -> row.sumOf { it.colSpan } } ?: 0)
        // The column count covers both the spec and the widest row measured in spanned columns, so
        // extra cells beyond the spec still get a width.
        val columnWidths = FloatArray(maxNCol)

        // First pass: consider only single-span cells
        for (row in layoutCells) {
            var col = 0
            for (cell in row) {
                // Spanned cells are skipped in this pass so that they do not inflate one column;
                // cells beyond maxNCol are ignored.
                if (cell.colSpan == 1 && col < maxNCol) {
                    columnWidths[col] = maxOf(columnWidths[col], cell.layout.width)
                }
                col += cell.colSpan
            }
        }

        // Second pass: distribute spanned cell widths
        for (row in layoutCells) {
            var col = 0
            for (cell in row) {
                if (cell.colSpan > 1) {
                    val endCol = minOf(col + cell.colSpan, maxNCol)
                    // The space already available to a span is its column widths plus the gaps
                    // between them. For example, columns of 10 and 12 with an 8-pixel gap give 30;
                    // a 40-wide cell is then 10 short, so 5 is added to each column. Spans are
                    // processed in row order, and later spans see widths already raised by earlier
                    // ones.
                    var currentWidth = (col until endCol).sumOf { columnWidths[it].toDouble() }.toFloat()
                    currentWidth += colGap * maxOf(0, endCol - col - 1)
                    if (cell.layout.width > currentWidth) {
                        val deficit = cell.layout.width - currentWidth
                        val addPerCol = deficit / (endCol - col)
                        for (i in col until endCol) {
                            columnWidths[i] += addPerCol
                        }
                    }
                }
                col += cell.colSpan
            }
        }

        // 4. Calculate row heights
        val nRow = layoutCells.size
        val rowHeights = FloatArray(nRow)
        val rowBaselines = FloatArray(nRow)

        // Row ascent and descent use every cell, spanned or not, just as in layoutGrid.
        for ((i, row) in layoutCells.withIndex()) {
            var ascent = 0f
            var descent = 0f
            for (cell in row) {
                ascent = maxOf(ascent, cell.layout.baseline)
                descent = maxOf(descent, cell.layout.height - cell.layout.baseline)
            }
            rowHeights[i] = ascent + descent
            rowBaselines[i] = ascent
        }

        // 5. Calculate column x-offsets and total width
        val columnXOffsets = FloatArray(maxNCol)
        // Column offsets reserve room only for the global rules. A leading bar shifts the first
        // column right by one rule slot.
        var xPos = if (vlinePositions.contains(0)) linePadding + lineWidth + linePadding else 0f

        for (i in 0 until maxNCol) {
            columnXOffsets[i] = xPos
            xPos += columnWidths[i]

            if (i < maxNCol - 1) {
                xPos += colGap
                // Between columns, the gap is always added, and a rule slot is added only when the
                // global spec has a bar at that boundary. Per-row rules from spanned cells get no
                // extra room.
                if (vlinePositions.contains(i + 1)) {
                    xPos += linePadding + lineWidth + linePadding
                }
            }
        }

        // A bar after the last letter adds a rule slot on the right edge.
        if (vlinePositions.contains(maxNCol)) {
            xPos += linePadding + lineWidth + linePadding
        }

        val totalWidth = xPos

        // 6. Calculate row y-offsets and total height with \hline spacing
        val rowYOffsets = FloatArray(nRow)
        var yPos = 0f

        // Padding for top \hline
        if (hLineInfos.count { it.rowIndex == 0 } > 0) {
            // A rule above the first row reserves its line width plus half a row gap.
            yPos += lineWidth + rowGap * 0.5f
        }

        for (i in 0 until nRow) {
            rowYOffsets[i] = yPos
            yPos += rowHeights[i]

            if (i < nRow - 1) {
                yPos += rowGap
                // Interior rules add their line width and half a row gap on top of the normal gap,
                // so a row boundary with a rule is taller than one without.
                if (hLineInfos.count { it.rowIndex == i + 1 } > 0) {
                    yPos += lineWidth + rowGap * 0.5f
                }
            }
        }

        // Padding for bottom \hline
        if (hLineInfos.count { it.rowIndex == nRow } > 0) {
            // A rule below the last row adds the same padding, with the order reversed.
            yPos += rowGap * 0.5f + lineWidth
        }

        val totalHeight = yPos

        // 7. Baseline
        val baseline = if (nRow > 0) {
            // The table's baseline is the first content row's baseline measured from the top, so a
            // top rule pushes it down. nRow is never 0 here, because empty tables returned
            // earlier.
            rowYOffsets[0] + rowBaselines[0]
        } else {
            0f
        }

        // Return layout with drawing callback
        return LayoutBox(
            totalWidth,
            totalHeight,
            baseline,
            draw = { canvas, x, y ->
                drawTable(nRow, rowYOffsets, rowBaselines, layoutCells, maxNCol,
                    columnXOffsets, columnWidths, alignment, rowHeights, totalHeight,
                    localVlinesPerRow,
                    style, lineWidth, hLineInfos, totalWidth, linePadding,
                    canvas, x, y)
            }
        )
    }

    /**
     * Data class for cell layout with column span and alignment info.
     */
    private data class CellInfo(
        val layout: LayoutBox,
        val colSpan: Int,
        val alignment: Alignment,
        val mcVLines: Set<Int> = emptySet(),  // Local vline positions within spanned cell
        val mcAlignCount: Int = 1  // Number of columns in the spanned cell's local spec
    )

    /**
     * Data class for \hline information.
     */
    private data class HLineInfo(
        val rowIndex: Int,
        val startCol: Int,
        val endCol: Int
    )

    /**
     * CENTER is the fallback wherever a spec gives no letter for a column.
     */
    enum class Alignment {
        LEFT, CENTER, RIGHT
    }

    /**
     * Draw the table with adaptive column alignment and \hline support.
     */
    private fun drawTable(
        nRow: Int,
        rowYOffsets: FloatArray,
        rowBaselines: FloatArray,
        layoutCells: List<List<CellInfo>>,
        nCol: Int,
        columnXOffsets: FloatArray,
        columnWidths: FloatArray,
        columnAlignments: List<Alignment>,
        rowHeights: FloatArray,
        totalHeight: Float,
        verticalLinePositions: List<Set<Int>>,
        style: TextStyle,
        lineWidth: Float,
        hLineInfos: List<HLineInfo>,
        totalWidth: Float,
        linePadding: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // Draw cells with proper column alignment and spans
        for (i in 0 until nRow) {
            // Each row's baseline is its precomputed top offset plus its ascent, measured from the
            // draw origin.
            val baseline = y + rowYOffsets[i] + rowBaselines[i]
            var col = 0

            for (cell in layoutCells[i]) {
                // Cells beyond the computed column count are not drawn.
                if (col >= nCol) break

                val endCol = minOf(col + cell.colSpan, nCol)
                val colX = columnXOffsets[col]
                // The width available to a spanned cell runs from its first column's start to its
                // last column's end, so it includes the gaps and any rule slots in between.
                val colCellWidth = (columnXOffsets[endCol - 1] + columnWidths[endCol - 1]) - colX

                // Spanned cells use the alignment from their local spec; single cells use the
                // table spec for their column, or CENTER if the spec has no letter for it.
                val xAligned = when (if (cell.colSpan > 1) cell.alignment else columnAlignments.getOrNull(col) ?: Alignment.CENTER) {
                    Alignment.LEFT -> x + colX
                    Alignment.RIGHT -> x + colX + colCellWidth - cell.layout.width
                    Alignment.CENTER -> x + colX + (colCellWidth - cell.layout.width) / 2
                }
                // Each cell is shifted up by its own ascent so that its baseline lands on the
                // row's shared baseline.
                val baselineOffset = baseline - cell.layout.baseline
                cell.layout.draw(canvas, xAligned, baselineOffset)
                col += cell.colSpan
            }
        }

        // Helper to compute column center x-position
        fun computeColumnCenterX(colIdx: Int, startX: Float): Float {
            return when {
                // Boundary 0 lies in the middle of the leading rule slot, and the last boundary in
                // the middle of the trailing slot. Interior boundaries lie midway between one
                // column's end and the next column's start, which centres the line in the gap plus
                // any rule slot.
                colIdx == 0 -> startX + linePadding + lineWidth / 2
                colIdx >= nCol -> startX + totalWidth - linePadding - lineWidth / 2
                else -> startX + (columnXOffsets[colIdx - 1] + columnWidths[colIdx - 1] + columnXOffsets[colIdx]) / 2
            }
        }

        // Helper to compute row center y-position
        fun computeRowCenterY(rowBoundaryIdx: Int, startY: Float): Float {
            return when {
                // For interior boundaries the midpoint uses row offsets that already include rule
                // padding, so lines sit centred in the taller gap.
                rowBoundaryIdx <= 0 -> startY + lineWidth / 2
                rowBoundaryIdx >= nRow -> startY + totalHeight - lineWidth / 2
                else -> startY + (rowYOffsets[rowBoundaryIdx - 1] + rowHeights[rowBoundaryIdx - 1] + rowYOffsets[rowBoundaryIdx]) / 2
            }
        }

        // Draw vertical lines
        for (rowSegmentIdx in 0 until nRow) {
            // Vertical rules are drawn per row, from the midpoint of the gap above to the midpoint
            // of the gap below. The first row starts at the top edge and the last ends at the
            // bottom edge, so adjacent segments join when both rows have the rule.
            val startY = if (rowSegmentIdx == 0) y else {
                computeRowCenterY(rowSegmentIdx, y)
            }

            val endY = if (rowSegmentIdx == nRow - 1) {
                y + totalHeight
            } else {
                computeRowCenterY(rowSegmentIdx + 1, y)
            }

            // Each row's own rule set is used, so rows with spanned cells can omit rules that
            // other rows draw.
            for (vlinePos in verticalLinePositions[rowSegmentIdx]) {
                val lineX = computeColumnCenterX(vlinePos, x)
                canvas.drawLine(
                    style.color,
                    Offset(lineX, startY),
                    Offset(lineX, endY),
                    lineWidth
                )
            }
        }

        // Draw horizontal lines (with partial range support)
        for (hLineInfo in hLineInfos) {
            // The line's vertical position comes from the same boundary midpoints as the vertical
            // rule segments.
            val lineY = computeRowCenterY(hLineInfo.rowIndex, y)

            // Only the exact sentinel pair from layoutTable takes the full-width path, which runs
            // from the left to the right edge of the table, including rule slots.
            if (hLineInfo.startCol == 1 && hLineInfo.endCol == Int.MAX_VALUE) {
                // Full-width \hline
                canvas.drawLine(
                    style.color,
                    Offset(x, lineY),
                    Offset(x + totalWidth, lineY),
                    lineWidth
                )
            } else {
                // Partial \cline{i-j}; an empty column range draws nothing
                val startColIdx = maxOf(hLineInfo.startCol - 1, 0)
                // The 1-based range becomes 0-based, clamped to the real columns. For example, a
                // range of 2 to 3 covers indices 1 and 2 and runs from the start of column 1 to
                // the end of column 2.
                val endColIdx = minOf(hLineInfo.endCol, nCol) - 1

                // A range that starts past the last column, or is reversed, yields no line.
                if (startColIdx <= endColIdx) {
                    val startX = x + columnXOffsets[startColIdx]
                    val endX = x + columnXOffsets[endColIdx] + columnWidths[endColIdx]
                    canvas.drawLine(
                        style.color,
                        Offset(startX, lineY),
                        Offset(endX, lineY),
                        lineWidth
                    )
                }
            }
        }
    }

    // ===== Helpers =====

    /** Returns [box] with its baseline placed so that the box's vertical centre lies [offset] above it. */
    private fun withAxisAt(box: LayoutBox, offset: Float): LayoutBox =
        LayoutBox(box.width, box.height, box.height / 2f + offset, draw = box.draw)

    /**
     * Size requested for a delimiter enclosing [body]: twice the body's larger extent from the axis,
     * scaled by [ELEMENT_LENGTH_RATIO] or reduced by half the font size, whichever is larger.
     */
    private fun computeAxisOffset(
        body: LayoutBox,
        style: TextStyle,
        ctx: Density,
        axisHeight: Float
    ): Float {
        // Half the style size in pixels is the most that may be cut from the full extent.
        val fontSize = with(ctx) { style.size.toPx() }
        // The anchor is the larger of the body's extent above the axis and below it, so the
        // delimiter covers the taller side symmetrically.
        val anchor = maxOf(body.baseline - axisHeight, body.height - body.baseline + axisHeight)
        // The larger of a 0.901 fraction and a fixed cut wins. For example, an anchor of 15 with a
        // 32-pixel size gives max(27.03, 14), which is 27.03.
        return maxOf(2f * anchor * ELEMENT_LENGTH_RATIO, 2f * anchor - fontSize * 0.5f)
    }

    /**
     * Parse column specification like "lrc|c|r" or "c|c|c".
     * Returns: (alignment list, vertical line positions)
     */
    private fun parseColumnSpec(spec: String): Pair<List<Alignment>, Set<Int>> {
        val alignments = mutableListOf<Alignment>()
        val verticalLines = mutableSetOf<Int>()

        for (char in spec) {
            // A bar records how many letters came before it, so "|c|r|" gives bars at 0, 1 and 2.
            // Any character other than l, r, c and the bar is ignored.
            when (char) {
                'l' -> alignments.add(Alignment.LEFT)
                'r' -> alignments.add(Alignment.RIGHT)
                'c' -> alignments.add(Alignment.CENTER)
                '|' -> verticalLines.add(alignments.size)
            }
        }

        return alignments to verticalLines
    }

    private fun drawRowOfBoxes(
        boxes: List<LayoutBox>,
        totalWidth: Float,
        spacing: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        var currentY = y
        for ((idx, box) in boxes.withIndex()) {
            // With a single box, index 0 matches first, so that box is left-aligned rather than
            // right-aligned.
            val offsetX = when (idx) {
                0 -> 0f  // Align first box to left
                boxes.lastIndex -> totalWidth - box.width  // Align last box to right
                else -> (totalWidth - box.width) / 2  // Center others
            }
            box.draw(canvas, x + offsetX, currentY)
            // Each box's draw y is the top of its slot. The next slot starts below the box plus
            // the fixed gap.
            currentY += box.height + spacing
        }
    }

    private fun drawRows(
        nRow: Int,
        rowOffsets: FloatArray,
        cells: List<List<LayoutBox>>,
        columnAlign: List<Alignment>?,
        columnWidths: FloatArray,
        colSpacing: Float,
        rowHeights: FloatArray,
        rowSpacing: Float,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        var currentY = y
        for (i in 0 until nRow) {
            // The second argument, which layoutGrid fills with row ascents, is added to each row's
            // top to get that row's baseline.
            val baseline = currentY + rowOffsets[i]
            var currentX = x
            for ((j, cell) in cells[i].withIndex()) {
                // Columns past the end of the alignment list, or a null list, are centred.
                val alignment = columnAlign?.getOrNull(j) ?: Alignment.CENTER
                val xAligned = when (alignment) {
                    Alignment.LEFT -> currentX
                    Alignment.RIGHT -> currentX + columnWidths[j] - cell.width
                    Alignment.CENTER -> currentX + (columnWidths[j] - cell.width) / 2
                }
                cell.draw(canvas, xAligned, baseline - cell.baseline)
                // Columns advance by their full computed width, so cells of a column line up even
                // when some rows are shorter.
                currentX += columnWidths[j] + colSpacing
            }
            currentY += rowHeights[i] + rowSpacing
        }
    }

    private fun drawFenced(
        openBox: LayoutBox?,
        maxBaseline: Float,
        body: LayoutBox,
        closeBox: LayoutBox?,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        var currentX = x
        if (openBox != null) {
            // Every part is drawn at the shared baseline minus its own ascent, so all baselines
            // coincide. The body starts after the opening box's width, or at x when there is none.
            openBox.draw(canvas, currentX, y + maxBaseline - openBox.baseline)
            currentX += openBox.width
        }

        body.draw(canvas, currentX, y + maxBaseline - body.baseline)
        currentX += body.width

        if (closeBox != null) {
            closeBox.draw(canvas, currentX, y + maxBaseline - closeBox.baseline)
        }
    }

    private fun drawPair(
        reversed: Boolean,
        body: LayoutBox,
        maxBaseline: Float,
        brace: LayoutBox,
        canvas: DrawScope,
        x: Float,
        y: Float
    ) {
        // Reversed cases draw the body first with the brace on its right; otherwise the brace
        // leads. In both layouts the parts sit on the shared baseline.
        if (reversed) {
            body.draw(canvas, x, y + maxBaseline - body.baseline)
            brace.draw(canvas, x + body.width, y + maxBaseline - brace.baseline)
        } else {
            brace.draw(canvas, x, y + maxBaseline - brace.baseline)
            body.draw(canvas, x + brace.width, y + maxBaseline - body.baseline)
        }
    }
}
