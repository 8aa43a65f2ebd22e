/*
 * A map that holds at most max entries; when a put goes past that, the least recently used entry
 * (the one longest without a get or put) leaves first.
 */
package app.layout.highlight

class LruMap<K, V>(private val max: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > max
    }

    operator fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }
}
