/*
 * Pairs no-fee final equities for the strategy and buy-and-hold runs with their equity reductions
 * and request hashes.
 */
package io.lorlenex.pocket.prototype

data class CostResult(
    val strategyNoFeeEquityFinal: Double,
    val strategyEquityReduction: Double,
    val buyHoldNoFeeEquityFinal: Double,
    val buyHoldEquityReduction: Double,
    val strategyNoFeeRequestSha256: String,
    val buyHoldNoFeeRequestSha256: String,
)
