/*
 * Tests for deriving styles: building one from a StyleContext, deriving copies through font,
 * variant, script and scale helpers, and picking fonts when a FontSpec lacks a face. Each test
 * starts from the shared style() fixture, whose size is 20sp and whose colour comes from the
 * resolved light palette.
 */
package math.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import math.glyph.FontVariant
import math.node.MathNode.SizeCommand.ScaleKind
import math.node.MathNode.StyleCommand.StyleKind
import spec
import style
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class StyleTest {

    @Test
    fun `a style is built from its source, and each with-call derives a copy`() {
        val light = style()
        assertEquals(StyleSource.Resolved.light().color, light.color)
        assertEquals(spec.font0, light.defaultFont)
        val dark = buildStyle(StyleContext(StyleSource.Resolved, 20.sp), dark = true, spec = spec)
        assertEquals(StyleSource.Resolved.dark().color, dark.color)
        val explicit = StyleContext(StyleSource.Explicit(StyleResult(Color.Magenta)), 20.sp)
        assertEquals(Color.Magenta, buildStyle(explicit, dark = true, spec = spec).color)
        // pickStyleFor returns the explicit result whatever the dark flag is.
        assertEquals(StyleResult(Color.Magenta), pickStyleFor(explicit, dark = false))
        val unset = StyleContext(StyleSource.Explicit(StyleResult(Color.Unspecified)), 20.sp)
        // An explicit source whose colour is Color.Unspecified gives way to the resolved dark
        // colour.
        assertEquals(StyleSource.Resolved.dark().color, buildStyle(unset, dark = true, spec = spec).color)

        assertEquals(Color.Red, withNamedFont(light, "red").color)
        // An unknown font name returns the very same instance, not an equal copy.
        assertSame(light, withNamedFont(light, "no such font"))
        val fraktur = withFontVariant(light, FontVariant.FRAKTUR)
        assertEquals(spec.fraktur, fraktur.defaultFont)
        assertTrue(fraktur.explicitFont)
        assertEquals(ColorMode.FRAKTUR, fraktur.colorMode)
        assertEquals(FontStyle.Italic, withFontVariant(light, FontVariant.SYMBOL).fontStyle)

        // Script sizes shrink 20sp to 14sp, a factor of 0.7, while scaleFontSize multiplies, so 20
        // × 1.5 = 30.
        assertEquals(14f, withSuperscriptSize(light).size.value, 0.001f)
        assertEquals(14f, withSubscriptSize(light).size.value, 0.001f)
        assertEquals(DisplayStyle.SCRIPT, withFractionSize(light).displayStyle)
        assertEquals(30f, light.scaleFontSize(1.5f).size.value, 0.001f)
        assertEquals(30f, scaleFontSizeFromBase(light, 1.5f).size.value, 0.001f)
    }

    @Test
    fun `style kinds and script sizes compound, while scale kinds start over from the bounds`() {
        val s = style()
        // Script shrinking compounds: 20 × 0.7 × 0.7 = 9.8.
        assertEquals(9.8f, withStyleKind(withStyleKind(s, StyleKind.SCRIPT), StyleKind.SCRIPT).size.value, 0.001f)
        assertEquals(9.8f, withSuperscriptSize(withSuperscriptSize(s)).size.value, 0.001f)
        // Applying SCALE_6 twice gives the same 28.8 as applying it once, because scale kinds work
        // from the bounds and not from the current size.
        assertEquals(28.8f, withScaleKind(withScaleKind(s, ScaleKind.SCALE_6), ScaleKind.SCALE_6).size.value, 0.001f)
        // SCALE_0 ignores the earlier SCRIPT shrink and lands on 10.
        assertEquals(10f, withScaleKind(withStyleKind(s, StyleKind.SCRIPT), ScaleKind.SCALE_0).size.value, 0.001f)
        // With scaling disabled, a superscript keeps the full 20sp.
        assertEquals(20f, withSuperscriptSize(s.copy(scales = ScriptScales(enabled = false))).size.value, 0.001f)
        assertEquals(28f, withStyleKind(s.copy(scales = ScriptScales(value = 0.5f)), StyleKind.SCRIPT).size.value, 0.001f)
    }

    @Test
    fun `an alphabet face that the FontSpec lacks keeps the current font`() {
        // This FontSpec has only the five base fonts and their bytes, so it has no blackboard-bold
        // face.
        val bare = FontSpec(spec.font0, spec.font1, spec.font2, spec.font3, spec.font4,
            spec.bytes0, spec.bytes1, spec.bytes2, spec.bytes3, spec.bytes4)
        val s = style().copy(font = bare)
        val variant = withFontVariant(s, FontVariant.BLACKBOARD_BOLD)
        assertEquals(s.defaultFont, variant.defaultFont)
        // The font stays implicit, yet the colour mode still follows the variant.
        assertFalse(variant.explicitFont)
        assertEquals(ColorMode.BLACKBOARD_BOLD, variant.colorMode)
    }
}
