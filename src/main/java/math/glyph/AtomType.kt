package math.glyph

/** TeX atom classes. */
public enum class AtomType { ORD, OP, BIN, REL, OPEN, CLOSE, PUNCT, INNER }
