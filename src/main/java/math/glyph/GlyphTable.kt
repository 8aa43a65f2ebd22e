/*
 * Reads glyph ink bounds from font bytes through Skia, so boxes can be as tall as the ink rather
 * than the line. Typefaces are made once per byte array.
 */
package math.glyph

import androidx.compose.ui.text.TextLayoutResult
import org.jetbrains.skia.Data
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface
import org.jetbrains.skiko.Library
import java.util.Collections
import java.util.WeakHashMap

/** Where the ink of a glyph run lies, in px. */
public data class GlyphSource(
    /** Ink height, top to bottom. */
    val height: Float,
    /** From the ink top down to the baseline. */
    val depth: Float,
    /** From the top of the text layout down to the ink top. */
    val topOffset: Float,
)

/** TEXT glyphs sit on the baseline; EXTENSION glyphs fill the whole line. */
public enum class GlyphKind { TEXT, EXTENSION }

public object GlyphTable {
    private val typefaces: MutableMap<ByteArray, Typeface?> = Collections.synchronizedMap(WeakHashMap())

    /** Weights from this one up are drawn emboldened. */
    private const val BOLD_WEIGHT = 600

    /** Loads Skia's native library before the first measurement. */
    public fun load() {
        Library.load()
    }

    /**
     * The ink bounds of [text] at [fontSize] px in the font of [bytes], with [baseline] the
     * distance from the text layout's top to the baseline it is painted on (paintedBaseline); null
     * when the font lacks a glyph of the text or the text has no ink.
     */
    public fun glyphFor(text: String, fontSize: Float, bytes: ByteArray, baseline: Float, weight: Int): GlyphSource? {
        val typeface = typefaces.getOrPut(bytes) { FontMgr.default.makeFromData(Data.makeFromBytes(bytes)) }
            ?: return null
        Font(typeface, fontSize).use { font ->
            font.isEmboldened = weight >= BOLD_WEIGHT
            val glyphs = font.getStringGlyphs(text)
            if (glyphs.isEmpty() || glyphs.any { it.toInt() == 0 }) return null
            val inked = font.getBounds(glyphs).filter { !it.isEmpty }
            if (inked.isEmpty()) return null
            val top = inked.minOf { it.top }
            val bottom = inked.maxOf { it.bottom }
            return GlyphSource(height = bottom - top, depth = -top, topOffset = baseline + top)
        }
    }

    /** Bounds from the text layout alone, when no font bytes are at hand. */
    public fun fromLayout(result: TextLayoutResult, kind: GlyphKind): GlyphSource = when (kind) {
        GlyphKind.TEXT -> GlyphSource(paintedBaseline(result), paintedBaseline(result), 0f)
        GlyphKind.EXTENSION -> GlyphSource(result.size.height.toFloat(), paintedBaseline(result), 0f)
    }

    /**
     * The distance from the layout's top to the baseline that drawText paints on. With a font that
     * has leading, firstBaseline is counted from a line top that lies below the layout's top (the
     * cursor's top; getLineTop(0) is the same, rounded down to whole pixels), while drawText
     * paints that line from the layout's top.
     */
    public fun paintedBaseline(result: TextLayoutResult): Float = result.firstBaseline - result.getCursorRect(0).top
}
