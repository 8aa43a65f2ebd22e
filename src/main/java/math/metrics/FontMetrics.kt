/*
 * TeX's font parameters as shares of the font size, each taking the size in px and giving px.
 * Members under two names (xHeight and superBottomMin, ...) are the same parameter. fontData and
 * fontFamily hand out the faces of the FontSpec by slot.
 */
package math.metrics

import androidx.compose.ui.text.font.FontFamily
import math.font.FontSlot
import math.style.FontSpec
import kotlin.math.max

public data class FontMetrics(private val spec: FontSpec? = null) {

    fun ruleThickness(fontSize: Float): Float = fontSize * RULE_THICKNESS

    fun displayRadicalGap(fontSize: Float): Float = ruleThickness(fontSize) + xHeight(fontSize) / 4f
    fun textRadicalGap(fontSize: Float): Float = ruleThickness(fontSize) * 1.25f

    /** TeX's sup1 in display style, sup3 when cramped, sup2 otherwise. */
    fun superscriptShift(fontSize: Float, display: Boolean = false, cramped: Boolean = false): Float = fontSize * when {
        cramped -> SUP_CRAMPED
        display -> SUP_DISPLAY
        else -> SUP_TEXT
    }
    fun superscriptShiftUp(fontSize: Float, display: Boolean = false, cramped: Boolean = false): Float =
        superscriptShift(fontSize, display, cramped)

    /** TeX's sub2 when a superscript stands beside the subscript, sub1 otherwise. */
    fun subscriptShift(fontSize: Float, withSuperscript: Boolean = false): Float =
        fontSize * if (withSuperscript) SUB_WITH_SUP else SUB_ALONE
    fun subscriptShiftDown(fontSize: Float, withSuperscript: Boolean = false): Float =
        subscriptShift(fontSize, withSuperscript)

    fun superscriptBaselineDrop(fontSize: Float): Float = fontSize * SUP_DROP
    fun superscriptBaselineDropMax(fontSize: Float): Float = superscriptBaselineDrop(fontSize)
    fun subscriptBaselineDrop(fontSize: Float): Float = fontSize * SUB_DROP
    fun subscriptBaselineDropMin(fontSize: Float): Float = subscriptBaselineDrop(fontSize)

    fun superBottomMin(fontSize: Float): Float = fontSize * X_HEIGHT
    fun xHeight(fontSize: Float): Float = superBottomMin(fontSize)

    fun minGap(fontSize: Float): Float = ruleThickness(fontSize)
    fun maxGap(fontSize: Float): Float = minGap(fontSize) * 4f
    fun subSuperscriptGapMin(fontSize: Float): Float = maxGap(fontSize)

    fun scriptKern(fontSize: Float): Float = fontSize * SCRIPT_SPACE
    fun spaceAfterScript(fontSize: Float): Float = scriptKern(fontSize)

    /** Gap between a big operator and its upper limit, of ink height [limitHeight]. */
    fun upperLimitGap(fontSize: Float, limitHeight: Float): Float =
        max(fontSize * BIG_OP_SPACING_1, fontSize * BIG_OP_SPACING_3 - limitHeight)

    /** Gap between a big operator and its lower limit, whose top lies [limitDepth] above its baseline. */
    fun lowerLimitGap(fontSize: Float, limitDepth: Float): Float =
        max(fontSize * BIG_OP_SPACING_2, fontSize * BIG_OP_SPACING_4 - limitDepth)

    /** ROMAN is the level-0 face, LARGE_OPERATOR the display-operator level. */
    fun fontData(slot: FontSlot): ByteArray? = when (slot) {
        FontSlot.ROMAN -> spec?.bytes0
        FontSlot.LARGE_OPERATOR -> spec?.bytes2
    }

    fun fontFamily(slot: FontSlot): FontFamily? = when (slot) {
        FontSlot.ROMAN -> spec?.font0
        FontSlot.LARGE_OPERATOR -> spec?.font2
    }

    private companion object {
        const val RULE_THICKNESS = 0.04f
        const val X_HEIGHT = 0.431f
        const val SUP_DISPLAY = 0.413f
        const val SUP_TEXT = 0.363f
        const val SUP_CRAMPED = 0.289f
        const val SUB_ALONE = 0.15f
        const val SUB_WITH_SUP = 0.247f
        const val SUP_DROP = 0.386f
        const val SUB_DROP = 0.05f
        const val SCRIPT_SPACE = 0.05f
        const val BIG_OP_SPACING_1 = 0.111f
        const val BIG_OP_SPACING_2 = 0.166f
        const val BIG_OP_SPACING_3 = 0.2f
        const val BIG_OP_SPACING_4 = 0.6f
    }
}

/** The metrics buildStyle gives a style when the caller brings none. */
public object TrackingDefaults {
    public fun forSpec(spec: FontSpec): FontMetrics = FontMetrics(spec)
}
