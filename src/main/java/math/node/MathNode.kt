/*
 * The formula tree that the layout engine measures. Every node is a data class, so equal subtrees
 * compare equal and LayoutCache can key its boxes on them.
 */
package math.node

/** One node of a math formula. */
sealed class MathNode {
    data class TextNode(val text: String) : MathNode()
    data class RawTextNode(val text: String) : MathNode()
    data class SymbolNode(val value: String) : MathNode()
    data class ParenthesizedNode(val content: String) : MathNode()
    data class OperatorNode(val symbol: String, val label: String) : MathNode()
    data class GroupNode(val children: List<MathNode>) : MathNode()
    data class OverlineNode(val body: MathNode) : MathNode()
    data class RadicalNode(val radicand: MathNode, val index: MathNode? = null) : MathNode()
    data class FractionNode(val numerator: MathNode, val denominator: MathNode) : MathNode()

    data class SuperscriptNode(val base: MathNode, val superscript: MathNode) : MathNode()
    data class SubscriptNode(val base: MathNode, val script: MathNode) : MathNode()

    /** Marks its content as an under (SUBSCRIPT) or over (SUPERSCRIPT) script base. */
    data class ScriptNode(val kind: ScriptKind, val content: List<MathNode>) : MathNode() {
        enum class ScriptKind { SUBSCRIPT, SUPERSCRIPT }
    }

    data class ScriptNode2(
        val base: MathNode,
        val subscript: MathNode? = null,
        val superscript: MathNode? = null,
    ) : MathNode()

    data class PreAndPostScripts(
        val base: MathNode,
        val postSub: MathNode? = null,
        val postSup: MathNode? = null,
        val preSub: MathNode? = null,
        val preSup: MathNode? = null,
    ) : MathNode()

    /** Scripts in order; the flag is true for a superscript. */
    data class AlternatingScripts(val base: MathNode, val scripts: List<Pair<Boolean, MathNode>>) : MathNode()

    data class SubSuperscripts(val base: MathNode, val sup: MathNode? = null, val sub: MathNode? = null) : MathNode()

    data class FencedNode(val body: GroupNode, val isBare: Boolean = false) : MathNode()

    /** Rows stacked vertically; children lists every row's nodes in order. */
    data class RowNode(val rows: List<List<MathNode>>) : MathNode() {
        val children: List<MathNode> get() = rows.flatten()
    }

    data class Fraction(val children: List<MathNode>) : MathNode()
    data class Style(val children: List<MathNode>) : MathNode()
    data class Phantom(val children: List<MathNode>) : MathNode()
    data class Glyph(val children: List<MathNode>) : MathNode()

    data class Enclose(
        val children: List<MathNode>,
        val notations: List<Notation>,
        val attributes: Map<String, String> = emptyMap(),
    ) : MathNode() {
        enum class Notation {
            Box, RoundedBox, Circle, Left, Right, Top, Bottom,
            UpDiagonalStrike, DownDiagonalStrike, VerticalStrike, HorizontalStrike,
        }
    }

    data class Decoration(val children: List<MathNode>, val type: Position) : MathNode() {
        enum class Position { Top, Bottom, Center }
    }

    data class Highlight(
        val children: List<MathNode>,
        val background: String,
        val foreground: String? = null,
    ) : MathNode()

    data class Group(val children: List<MathNode>, val text: String = "") : MathNode()

    data class Delimited(
        val rows: List<List<MathNode>>,
        val columnSpec: String? = null,
        val delimiter: Delimiter,
    ) : MathNode() {
        enum class Delimiter { PAREN, BRACKET, BRACE, BAR, DOUBLE_BAR, NONE }
    }

    data class Matrix(val rows: List<List<MathNode>>, val columnSpec: String = "") : MathNode()
    data class Table(val rows: List<List<MathNode>>, val columnSpec: String = "") : MathNode()

    data class Cases(val pairs: List<Pair<MathNode, MathNode>>, val kind: Kind = Kind.PLAIN) : MathNode() {
        enum class Kind { PLAIN, TEXT, REVERSED }
    }

    data class Aligned(val rows: List<List<MathNode>>) : MathNode()
    data class AlignedBlock(val rows: List<List<MathNode>>) : MathNode()
    data class Stacked(val rows: List<List<MathNode>>) : MathNode()
    data class Row(val children: List<MathNode>) : MathNode()
    data class ChildList(val children: List<MathNode>) : MathNode()

    /** A full-width rule row of a Table. */
    data object HLine : MathNode()

    /** A rule row over the 1-based columns start..end of a Table. */
    data class HLineRange(val start: Int, val end: Int) : MathNode()

    data class SpannedCell(val content: List<MathNode>, val spec: String, val span: Int) : MathNode()

    /** A big operator or accent command with optional upper and lower limits. */
    data class Accent(
        val command: String,
        val upper: MathNode? = null,
        val lower: MathNode? = null,
        val stacking: Stacking = Stacking.AUTO,
        val displayLimits: Boolean = false,
    ) : MathNode() {
        enum class Stacking { NEVER, ALWAYS, AUTO }
    }

    data class LapNode(val children: List<MathNode>, val lapType: LapType) : MathNode() {
        enum class LapType { LEFT, CENTER, RIGHT }
    }

    /** Laid out as a Table; children lists every row's nodes in order. */
    data class TableNode(val rows: List<List<MathNode>>) : MathNode() {
        val children: List<MathNode> get() = rows.flatten()
    }

    /** Laid out as a Matrix; children lists every row's nodes in order. */
    data class ArrayNode(val rows: List<List<MathNode>>) : MathNode() {
        val children: List<MathNode> get() = rows.flatten()
    }

    /** Laid out as a RowNode; children lists every row's nodes in order. */
    data class StackNode(val rows: List<List<MathNode>>) : MathNode() {
        val children: List<MathNode> get() = rows.flatten()
    }

    data object SpaceNode : MathNode()
    data object GlueNode : MathNode()
    data object LineBreakNode : MathNode()

    data class StyleCommand(val kind: StyleKind) : MathNode() {
        enum class StyleKind { DISPLAY, TEXT, SCRIPT, SCRIPT_SCRIPT }
    }

    data class SizeCommand(val kind: ScaleKind) : MathNode() {
        enum class ScaleKind { SCALE_0, SCALE_1, SCALE_2, SCALE_3, SCALE_4, SCALE_5, SCALE_6, SCALE_7, SCALE_8, SCALE_9 }
    }
}
