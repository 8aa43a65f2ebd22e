/*
 * The characters of operator and accent commands, named without their backslash.
 */
package math.glyph

public object SymbolMap {
    private val symbols = mapOf(
        "int" to "\u222B", "iint" to "\u222C", "iiint" to "\u222D", "oint" to "\u222E",
        "sum" to "\u2211", "prod" to "\u220F", "coprod" to "\u2210",
        "bigcup" to "\u22C3", "bigcap" to "\u22C2", "bigvee" to "\u22C1", "bigwedge" to "\u22C0",
        "bigoplus" to "\u2A01", "bigotimes" to "\u2A02", "bigodot" to "\u2A00", "biguplus" to "\u2A04",
        "bigsqcup" to "\u2A06",
        "hat" to "\u02C6", "widehat" to "\u02C6", "tilde" to "\u02DC", "widetilde" to "\u02DC",
        "bar" to "\u00AF", "overline" to "\u00AF", "vec" to "\u20D7", "dot" to "\u02D9",
        "ddot" to "\u00A8", "acute" to "\u00B4", "grave" to "`", "breve" to "\u02D8", "check" to "\u02C7",
    )

    /** The character of [command]; an unknown command comes back unchanged. */
    public fun resolve(command: String): String = symbols[command] ?: command
}
