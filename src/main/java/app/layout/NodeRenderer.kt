package app.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import app.layout.highlight.LayoutBox
import math.node.MathNode
import math.style.TextStyle
import kotlin.reflect.KClass

/**
 * Base interface for node renderers
 */
interface NodeRenderer {
    /**
     * Node types handled by this renderer
     */
    fun supportedNodes(): Set<KClass<out MathNode>>
    
    /**
     * Perform layout for a math node
     */
    fun layout(
        node: MathNode,
        style: TextStyle,
        measurer: TextMeasurer,
        context: Density,
        layoutChild: (MathNode, TextStyle) -> LayoutBox,
        layoutChildren: (List<MathNode>, TextStyle) -> LayoutBox
    ): LayoutBox
}
