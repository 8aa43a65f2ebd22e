/*
 * Checks where scripts are placed by rebuilding the expected depth, height and width from the
 * laid-out base and scripts. Scripts are measured in the superscript style or at 0.7 size. Depth
 * counts from the box top down to its baseline, so height minus depth is the part below the
 * baseline. The expected shifts combine font constants at the 20 px default with the scripts' own
 * extents. They use maxOf wherever the layout takes the larger of several limits.
 */
package app.layout

import app.layout.highlight.LayoutBox
import lay
import math.node.MathNode
import math.node.MathNode.ScriptNode.ScriptKind
import math.style.scaleFontSize
import math.style.withSuperscriptSize
import style
import text
import kotlin.test.Test
import kotlin.test.assertEquals

class ScriptTest {
    private val script = withSuperscriptSize(style())
    private fun sizeOf(box: LayoutBox) = Triple(box.width, box.height, box.depth)

    @Test
    fun `a superscript rises by the font's shift beside a one-glyph base`() {
        val base = lay(text("x"))
        val sup = lay(text("2"), script)
        val box = lay(MathNode.SuperscriptNode(text("x"), text("2")))
        // 20 px: shift 0.363 em = 7.26, script kern 0.05 em = 1
        val shift = maxOf(7.26f, sup.height - sup.depth + 0.25f * 8.62f)
        // The top of the whole box is either the raised script's top or the base's top, whichever
        // is higher.
        assertEquals(maxOf(shift + sup.depth, base.depth), box.depth, 0.01f)
        // The width is the base, then the 1 px script kern, then the superscript.
        assertEquals(base.width + sup.width + 1f, box.width, 0.01f)
    }

    @Test
    fun `a subscript keeps its top within 0 8 x-height and tucks under the italic correction`() {
        val base = lay(text("x"))
        val sub = lay(text("i"), script)
        val box = lay(MathNode.SubscriptNode(text("x"), text("i")))
        // The subscript drops at least 3 px. It drops further if its top, sub.depth above its
        // baseline, would otherwise rise more than 0.8 × 8.62 px above the base baseline.
        val shift = maxOf(3f, sub.depth - 0.8f * 8.62f)
        // The height is the top-to-baseline distance plus the deeper of the two parts below the
        // baseline: the base's or the lowered subscript's.
        assertEquals(maxOf(base.height - base.depth, shift + sub.height - sub.depth) + box.depth, box.height, 0.01f)
        assertEquals(maxOf(base.depth, sub.depth - shift), box.depth, 0.01f)
    }

    @Test
    fun `a compound base lowers the superscript by the baseline drop`() {
        val tall = MathNode.GroupNode(listOf(MathNode.Matrix(List(3) { listOf(text("$it")) }, "c")))
        val base = lay(tall)
        val sup = lay(text("2"), script)
        val box = lay(MathNode.SuperscriptNode(tall, text("2")))
        // With a tall base, the first term wins: the superscript's baseline sits 0.386 × 14 px
        // below the base's top.
        val shift = maxOf(base.depth - 0.386f * 14f, 7.26f, sup.height - sup.depth + 0.25f * 8.62f)
        assertEquals(maxOf(shift + sup.depth, base.depth), box.depth, 0.01f)
    }

    @Test
    fun `nested pairs in either order become one base with both scripts`() {
        val supOfSub = lay(MathNode.SuperscriptNode(MathNode.SubscriptNode(text("a"), text("b")), text("cc")))
        val subOfSup = lay(MathNode.SubscriptNode(MathNode.SuperscriptNode(text("a"), text("cc")), text("b")))
        // Either nesting must give the same box as the other.
        assertEquals(sizeOf(supOfSub), sizeOf(subOfSup))
        val sup = lay(text("cc"), script)
        val sub = lay(text("b"), script)
        // Both scripts share one column, as wide as the wider of them, after a single kern.
        assertEquals(lay(text("a")).width + maxOf(sup.width, sub.width) + 1f, supOfSub.width, 0.01f)
    }

    @Test
    fun `a matching ScriptNode base takes the script centred over or under it`() {
        val base = MathNode.ScriptNode(ScriptKind.SUPERSCRIPT, listOf(text("X")))
        val baseBox = lay(base)
        val over = lay(text("over"), script)
        val overBox = lay(MathNode.SuperscriptNode(base, text("over")))
        // When placed over the base, the script adds no kern, so the width is the wider of the
        // base and the script.
        assertEquals(maxOf(baseBox.width, over.width), overBox.width, 0.01f)
        // The script's height plus a 1.6 px gap sits above the base and pushes the baseline down
        // by that much.
        assertEquals(over.height + 1.6f + baseBox.depth, overBox.depth, 0.01f)
        val under = MathNode.ScriptNode(ScriptKind.SUBSCRIPT, listOf(text("X")))
        val underBox = lay(MathNode.SubscriptNode(under, text("lo")))
        // When placed under the base, the script only adds height below, so the baseline does not
        // move.
        assertEquals(baseBox.height + 1.6f + lay(text("lo"), script).height, underBox.height, 0.01f)
        assertEquals(baseBox.depth, underBox.depth, 0.01f)
    }

    @Test
    fun `pre and post scripts, left scripts and alternating scripts share slots`() {
        val small = style().scaleFontSize(0.7f)
        fun w(s: String) = lay(text(s), small).width
        val base = lay(text("B"))
        val prePost = lay(MathNode.PreAndPostScripts(text("B"), text("1"), text("22"), text("333"), text("4")))
        // The layout is the pre-script column, 1 px, the base, 1 px, then the post-script column.
        // Each column is as wide as its wider script.
        assertEquals(maxOf(w("1"), w("22")) + 1f + base.width + 1f + maxOf(w("333"), w("4")), prePost.width, 0.01f)
        val left = lay(MathNode.SubSuperscripts(text("B"), sup = text("22"), sub = text("1")))
        assertEquals(maxOf(w("22"), w("1")) + 1f + base.width, left.width, 0.01f)
        // Here the superscript is raised by a flat 7.26 px, and its full height counts above the
        // base baseline.
        assertEquals(maxOf(base.depth, 7.26f + lay(text("22"), small).height), left.depth, 0.01f)

        // Each pair's Boolean marks a superscript (true) or a subscript (false).
        val scripts = listOf(true to "aaaa", false to "b", false to "c", true to "dddd", true to "e")
        val alternating = lay(MathNode.AlternatingScripts(text("B"), scripts.map { (sup, s) -> sup to text(s) }))
        // columns (aaaa over b), (dddd over c), (e), after a gap of one em
        assertEquals(base.width + 20f + w("aaaa") + w("dddd") + w("e"), alternating.width, 0.01f)
        // With no scripts, the base's box comes back unchanged in size.
        assertEquals(sizeOf(base), sizeOf(lay(MathNode.AlternatingScripts(text("B"), emptyList()))))
    }

    @Test
    fun `a script column stacks the subscript, the base and the superscript`() {
        val small = style().scaleFontSize(0.7f)
        val base = lay(text("E"))
        val lo = lay(text("lo"), small)
        val hi = lay(text("hi"), small)
        val box = lay(MathNode.ScriptNode2(text("E"), text("lo"), text("hi")))
        // The depth shows that the subscript is the one at the top: the baseline lies lo.height
        // plus a 1.6 px gap below the top.
        assertEquals(lo.height + 1.6f + base.height + 1.6f + hi.height, box.height, 0.01f)
        assertEquals(lo.height + 1.6f + base.depth, box.depth, 0.01f)
        assertEquals(maxOf(base.width, lo.width, hi.width), box.width, 0.01f)
        val nested = MathNode.ScriptNode2(MathNode.ScriptNode2(text("E"), subscript = text("a")), subscript = text("c"))
        val merged = MathNode.ScriptNode2(text("E"), subscript = MathNode.GroupNode(listOf(text("c"), text("a"))))
        // A nested subscript merges into one group, the outer script first and then the inner one.
        assertEquals(sizeOf(lay(merged)), sizeOf(lay(nested)))
    }
}
