package io.lorlenex.pocket.prototype

/**
 * endFraction is a share of the full width, with zero at 0.5.
 */
data class SignedComparisonBar(val units: Double, val pct: Double, val endFraction: Double)
