/*
 * Carries a buy-and-hold run's final equity, returns, drawdown, equity curve, trades and request
 * hash.
 */
package io.lorlenex.pocket.prototype

data class BuyHoldResult(
    val equityFinal: Double,
    val pnlPct: Double,
    val maxDrawdownPct: Double,
    val equity: List<Double>,
    val tradeLog: List<FixtureTrade>,
    val requestSha256: String,
)
