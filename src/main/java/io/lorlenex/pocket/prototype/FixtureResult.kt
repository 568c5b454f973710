/*
 * Holds the outcome of one fixture run: summary metrics, the trade log, the close and equity
 * series, the check against expected fields with any mismatches, and the buy-and-hold and cost
 * comparisons.
 */
package io.lorlenex.pocket.prototype

/**
 * Schema tag naming the run format.
 */
internal const val FIXTURE_SCHEMA = "lorlenex.pocket_fixture_run.v2"

data class FixtureResult(
    val fixture: FixtureInfo,
    val identity: Map<String, String>,
    val equityFinal: Double,
    val pnlPct: Double,
    val maxDrawdownPct: Double,
    val trades: Int,
    val tradeLog: List<FixtureTrade>,
    val close: List<Double>,
    val equity: List<Double>,
    val matches: Boolean,
    val checkedFields: Int,
    val mismatches: List<String>,
    val elapsedMicros: Long,
    val platform: String,
    val buyHold: BuyHoldResult,
    val costs: CostResult,
    val equityVsBuyHold: Double,
) : FixtureOutcome
