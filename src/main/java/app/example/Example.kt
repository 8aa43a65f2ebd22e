/*
 * Renders one formula row to a PNG as a caller of the library would, and prints the node that the
 * HitTester finds at a point of the image.
 *
 * Usage: Example OUTPUT.png X Y   (X and Y in image pixels)
 */
package app.example

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import app.layout.highlight.HighlightDrawer
import app.layout.highlight.HitTester
import app.layout.highlight.LayoutCache
import math.node.MathNode
import math.style.FontSpec
import math.style.HighlightSpec
import math.style.StyleContext
import math.style.StyleSource
import math.style.buildStyle
import math.style.withStyleKind
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.math.ceil

/** Where Debian's fonts-katex puts the faces. */
private const val FONT_DIR = "/usr/share/fonts/truetype/katex"

/**
 * Reads one face from FONT_DIR and returns it twice, as a Compose FontFamily for text layout and
 * as the raw file bytes, which GlyphTable reads through Skia to find ink bounds; a missing file
 * makes readBytes throw, so main stops before any layout.
 */
private fun face(name: String): Pair<FontFamily, ByteArray> {
    val bytes = File(FONT_DIR, "KaTeX_$name.ttf").readBytes()
    return FontFamily(Font("KaTeX_$name", bytes)) to bytes
}

/** The FontSpec of the KaTeX faces: levels 0-4 are Main-Regular and Size1..Size4. */
fun katexFontSpec(): FontSpec {
    // The list order fixes the size levels: index 0 is Main-Regular and indexes 1 to 4 are Size1
    // to Size4. FontSpec takes the five families first and then the five byte arrays in that same
    // order.
    val levels = listOf("Main-Regular", "Size1-Regular", "Size2-Regular", "Size3-Regular", "Size4-Regular").map(::face)
    // The named faces (bold, italic and the rest) keep only their FontFamily, and their bytes are
    // dropped.
    return FontSpec(
        levels[0].first, levels[1].first, levels[2].first, levels[3].first, levels[4].first,
        levels[0].second, levels[1].second, levels[2].second, levels[3].second, levels[4].second,
        bold = face("Main-Bold").first,
        italic = face("Math-Italic").first,
        blackboardBold = face("AMS-Regular").first,
        calligraphic = face("Caligraphic-Regular").first,
        fraktur = face("Fraktur-Regular").first,
        script = face("Script-Regular").first,
    )
}

/**
 * Lays out the row with highlights, paints it into a bitmap sized by the layout's total width and
 * height, writes that as a PNG to args[0], and then hit-tests the point given in args[1] and
 * args[2].
 */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: Example OUTPUT.png X Y" }
    val spec = katexFontSpec()
    val textStyle = buildStyle(StyleContext(StyleSource.Resolved, 28.sp), dark = false, spec = spec)
    val style = withStyleKind(textStyle, MathNode.StyleCommand.StyleKind.DISPLAY)
    // The image is drawn in px at this density, so 28 sp becomes 28 × 3 = 84 px, given Density's
    // default font scale of 1.
    val density = Density(3f)
    val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)

    // ∫₀¹ x² + ∛x dx, in display style
    val row = listOf(
        MathNode.Accent("int", upper = MathNode.TextNode("1"), lower = MathNode.TextNode("0"), displayLimits = true),
        MathNode.SuperscriptNode(MathNode.TextNode("x"), MathNode.TextNode("2")),
        MathNode.TextNode("+"),
        MathNode.RadicalNode(MathNode.TextNode("x"), index = MathNode.TextNode("3")),
        MathNode.TextNode("dx"),
    )
    // The HitTester is filled while layoutHighlights runs, so it has to exist before that call and
    // can only be queried after it.
    val hitTester = HitTester()
    // The fresh LayoutCache serves only this one layout. The two highlights pick their nodes in
    // different ways: one by range, the other by the query text "dx", and the second also has an
    // outline colour.
    val layout = HighlightDrawer.layoutHighlights(
        row, style, measurer, density,
        highlights = listOf(
            HighlightSpec(range = 1..1, color = Color(0xFFFFF3A0)),
            HighlightSpec(query = "dx", color = Color(0xFFBDE3FF), outline = Color(0xFF1565C0)),
        ),
        hitTester = hitTester,
        cache = LayoutCache(),
    )

    // The size is rounded up so that a fractional total still fits; for example, a width of 301.2
    // px gives a bitmap 302 px wide.
    val width = ceil(layout.totalWidth).toInt()
    val height = ceil(layout.totalHeight).toInt()
    val bitmap = ImageBitmap(width, height)
    // The DrawScope draws straight into the bitmap's Canvas, at the same size as the bitmap and at
    // the same density as the layout.
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), Size(width.toFloat(), height.toFloat())) {
        HighlightDrawer.drawHighlights(this, layout, Color.White)
    }
    // encodeToData returns null when encoding fails, so the elvis operator turns that into an
    // error.
    val png = Image.makeFromBitmap(bitmap.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)
        ?: error("PNG encoding failed")
    File(args[0]).writeBytes(png.bytes)

    // The row is drawn at the padding offset, and the HitTester holds row coordinates.
    val hit = hitTester.hitTest(args[1].toFloat() - layout.paddingX, args[2].toFloat() - layout.paddingY)
    println("wrote ${args[0]} ($width x $height)")
    // Prints the hit node's string form, or "none" when the point falls on no recorded item.
    println(hit?.node ?: "none")
}
