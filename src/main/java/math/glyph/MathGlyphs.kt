/*
 * TeX's atom classes of nodes and the space between two neighbouring atoms.
 */
package math.glyph

import math.node.MathNode

public object MathGlyphs {
    private val binary = setOf("+", "-", "\u2212", "\u00D7", "\u00F7", "\u00B1", "\u2213", "\u22C5", "\u00B7", "*", "\u2217", "\u2218", "\u222A", "\u2229", "\u2227", "\u2228", "\u2295", "\u2297")
    private val relations = setOf("=", "<", ">", "\u2264", "\u2265", "\u2260", "\u2248", "\u2261", "\u223C", "\u2243", "\u2245", "\u221D", "\u2192", "\u2190", "\u2194", "\u21D2", "\u21D0", "\u21D4", "\u2208", "\u2209", "\u220B", "\u2282", "\u2283", "\u2286", "\u2287", ":")
    private val openings = setOf("(", "[", "{", "\u27E8", "\u230A", "\u2308")
    private val closings = setOf(")", "]", "}", "\u27E9", "\u230B", "\u2309", "!", "?")
    private val punctuation = setOf(",", ";")

    /**
     * Space in mu (1/18 em) between a left atom (row) and a right atom (column), in the order
     * ORD OP BIN REL OPEN CLOSE PUNCT INNER; a negative entry is left out in script styles.
     */
    private val table = arrayOf(
        intArrayOf(0, 3, -4, -5, 0, 0, 0, -3),
        intArrayOf(3, 3, 0, -5, 0, 0, 0, -3),
        intArrayOf(-4, -4, 0, 0, -4, 0, 0, -4),
        intArrayOf(-5, -5, 0, 0, -5, 0, 0, -5),
        intArrayOf(0, 0, 0, 0, 0, 0, 0, 0),
        intArrayOf(0, 3, -4, -5, 0, 0, 0, -3),
        intArrayOf(-3, -3, 0, -3, -3, -3, -3, -3),
        intArrayOf(-3, 3, -4, -5, -3, 0, -3, -3),
    )

    /** Big operators are OP, fenced and delimited groups INNER, text by its symbol, the rest ORD. */
    public fun atomType(node: MathNode): AtomType = when (node) {
        is MathNode.OperatorNode, is MathNode.Accent -> AtomType.OP
        is MathNode.FencedNode, is MathNode.Delimited, is MathNode.FractionNode -> AtomType.INNER
        is MathNode.TextNode -> typeOf(node.text)
        is MathNode.SymbolNode -> typeOf(node.value)
        is MathNode.RawTextNode -> typeOf(node.text)
        else -> AtomType.ORD
    }

    private fun typeOf(text: String): AtomType = when (text.trim()) {
        in binary -> AtomType.BIN
        in relations -> AtomType.REL
        in openings -> AtomType.OPEN
        in closings -> AtomType.CLOSE
        in punctuation -> AtomType.PUNCT
        else -> AtomType.ORD
    }

    /** The space in em between [left] and [right]; [isScript] drops the spaces TeX sets only in text. */
    public fun spacing(left: AtomType, right: AtomType, isScript: Boolean): Float {
        val mu = table[left.ordinal][right.ordinal]
        return when {
            mu < 0 && isScript -> 0f
            else -> kotlin.math.abs(mu) / 18f
        }
    }
}
