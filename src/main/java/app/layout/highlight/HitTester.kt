/*
 * Records node rectangles through addItem and answers point queries against them. Items build up
 * across calls until clear empties the list.
 */
package app.layout.highlight

import math.node.MathNode

class HitTester {
    private val items = mutableListOf<HitItem>()

    fun addItem(
        node: MathNode,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        depth: Float,
    ) {
        items.add(HitItem(node, x, y, width, height, depth))
    }

    // Returns the smallest item containing the point.
    fun hitTest(x: Float, y: Float): HitItem? {
        var bestRef: HitItem? = null
        var bestArea = Float.MAX_VALUE

        for (item in items) {
            // Points on the edges count as inside.
            val hit = x >= item.x && x <= item.x + item.width &&
                    y >= item.y && y <= item.y + item.height
            if (hit) {
                val area = item.width * item.height
                // The strict comparison keeps the earlier-added item when two hits have equal
                // area. When nothing is hit, the method returns null.
                if (area < bestArea) {
                    bestArea = area
                    bestRef = item
                }
            }
        }
        return bestRef
    }

    fun clear() {
        items.clear()
    }
}
