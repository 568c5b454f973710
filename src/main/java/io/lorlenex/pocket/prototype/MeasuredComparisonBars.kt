/*
 * Groups strategy, buy-and-hold and cash bars with one percentage scale value.
 */
package io.lorlenex.pocket.prototype

data class MeasuredComparisonBars(
    val scalePct: Double,
    val strategy: SignedComparisonBar,
    val buyHold: SignedComparisonBar,
    val cash: SignedComparisonBar,
)
