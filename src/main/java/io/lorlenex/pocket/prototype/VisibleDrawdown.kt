/*
 * Holds a drawdown series with its peak and trough equity, and derives the current and maximum
 * drawdown from them.
 */
package io.lorlenex.pocket.prototype

data class VisibleDrawdown(
    val percentages: List<Double>,
    val currentUnits: Double,
    val maxPct: Double,
    val peakEquity: Double,
    val troughEquity: Double,
    val peakIndex: Int,
    val troughIndex: Int,
) {
    /**
     * last() throws on an empty percentages list.
     */
    val currentPct: Double get() = percentages.last()
    val maxUnits: Double get() = peakEquity - troughEquity
}
