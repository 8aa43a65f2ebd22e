/*
 * What every test starts from, as a caller of the library would: the KaTeX faces of fonts-katex,
 * a style from buildStyle, a real TextMeasurer, and an offscreen bitmap to draw on.
 */
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.example.katexFontSpec
import app.layout.highlight.LayoutBox
import app.layout.highlight.NodeDispatcher
import math.node.MathNode
import math.style.StyleContext
import math.style.StyleSource
import math.style.TextStyle
import math.style.buildStyle

val spec = katexFontSpec()

val density = Density(1f)
val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)

fun style(size: TextUnit = 20.sp): TextStyle = buildStyle(StyleContext(StyleSource.Resolved, size), dark = false, spec = spec)

fun text(s: String) = MathNode.TextNode(s)

/** As big as the text and draws nothing: a phantom gives the height, an empty glyph box the width. */
fun hidden(s: String) = MathNode.ChildList(listOf(MathNode.Phantom(listOf(text(s))), MathNode.Glyph(listOf(text(s)))))

fun lay(node: MathNode, s: TextStyle = style()): LayoutBox = NodeDispatcher.layout(node, s, measurer, density)

/** Draws onto a white bitmap of the given size and returns its pixels. */
fun render(width: Int, height: Int, block: DrawScope.() -> Unit): PixelMap {
    val bitmap = ImageBitmap(width, height)
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), Size(width.toFloat(), height.toFloat())) {
        drawRect(Color.White)
        block()
    }
    return bitmap.toPixelMap()
}

/** Draws a box at (x, y) and returns the pixels. */
fun render(box: LayoutBox, x: Float = 0f, y: Float = 0f): PixelMap =
    render(box.width.toInt() + x.toInt() + 4, box.height.toInt() + y.toInt() + 4) { box.draw(this, x, y) }

/** Whether any pixel of the rectangle is darker than light grey. */
fun PixelMap.inked(x0: Int, y0: Int, x1: Int, y1: Int): Boolean =
    (maxOf(0, x0) until minOf(width, x1)).any { x -> (maxOf(0, y0) until minOf(height, y1)).any { y -> this[x, y].red < 0.6f } }
