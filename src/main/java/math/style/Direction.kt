package math.style

/** Writing direction for bidirectional text. */
public enum class Direction { LTR, RTL }
