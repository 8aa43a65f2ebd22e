/*
 * Memoises layout boxes by node and style in a bounded LruMap. get and put both strip the style's
 * highlightMap, so a node laid out with and without highlight colours shares one entry.
 */
package app.layout.highlight

import math.node.MathNode
import math.style.TextStyle

class LayoutCache(private val maxSize: Int = 2048) {
    private val nodeCache = LruMap<CacheKey, LayoutBox>(maxSize)
    private val sizeCache = LruMap<Any, LayoutBox>(maxSize / 4)

    fun get(node: MathNode, style: TextStyle): LayoutBox? {
        val key = CacheKey(node, withoutHighlightMap(style))
        val result = nodeCache[key]
        // Every get counts as either a hit or a miss.
        if (result != null) hitCount++ else missCount++
        return result
    }

    fun put(node: MathNode, style: TextStyle, box: LayoutBox) {
        val key = CacheKey(node, withoutHighlightMap(style))
        nodeCache.put(key, box)
    }

    /**
     * A style without a map is returned as is, so no copy is made.
     */
    private fun withoutHighlightMap(style: TextStyle): TextStyle {
        return if (style.highlightMap != null) {
            style.copy(highlightMap = null)
        } else {
            style
        }
    }

    private var hitCount: Int = 0
    private var missCount: Int = 0

    /**
     * As a data class, the key compares through the node's and the style's own equals and
     * hashCode.
     */
    private data class CacheKey(
        val node: MathNode,
        val style: TextStyle,
    )
}
