/*
 * Turns final equity figures into gains against starting capital, buy-and-hold and idle cash, then
 * into signed bars on one shared percentage scale. Two runs are diffed only when their identity
 * hashes, fixture settings and match flags all agree; otherwise the metric deltas stay null and
 * each mismatch is named. Drawdown is replayed from the start of an equity curve up to a chosen
 * index.
 */
package io.lorlenex.pocket.prototype

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

fun measuredOutcome(
    capital: Double,
    finalEquity: Double,
    buyHoldFinalEquity: Double,
): MeasuredOutcome {
    // Capital must be positive so the percentage divisions below are defined.
    require(capital.isFinite() && finalEquity.isFinite() && buyHoldFinalEquity.isFinite() && capital > 0.0)
    val absolute = finalEquity - capital
    // Cash keeps the capital unchanged, so the gap to cash equals the absolute gain.
    return MeasuredOutcome(
        absoluteUnits = absolute,
        absolutePct = absolute / capital * 100.0,
        buyHoldPct = (buyHoldFinalEquity - capital) / capital * 100.0,
        vsBuyHoldUnits = finalEquity - buyHoldFinalEquity,
        vsCashUnits = absolute,
    )
}

fun measuredComparisonBars(
    capital: Double,
    finalEquity: Double,
    buyHoldFinalEquity: Double,
): MeasuredComparisonBars {
    val outcome = measuredOutcome(capital, finalEquity, buyHoldFinalEquity)
    // Finite inputs can still give infinite percentages, such as a huge equity over a tiny
    // capital, so they are checked again.
    require(outcome.absolutePct.isFinite() && outcome.buyHoldPct.isFinite())
    // The larger absolute percentage rounded up, at least 1: strategy +12.3 % and buy-hold -4 %
    // give 13, placing strategy at 0.5 + 12.3/26 ≈ 0.973 and buy-hold at 0.5 - 4/26 ≈ 0.346.
    val scale =
        max(1.0, ceil(max(abs(outcome.absolutePct), abs(outcome.buyHoldPct))))

    // Maps a signed percentage onto 0..1 with zero at the centre.
    fun bar(
        units: Double,
        pct: Double,
    ) = SignedComparisonBar(units, pct, 0.5 + pct / scale / 2.0)
    return MeasuredComparisonBars(
        scalePct = scale,
        strategy = bar(outcome.absoluteUnits, outcome.absolutePct),
        buyHold = bar(buyHoldFinalEquity - capital, outcome.buyHoldPct),
        cash = bar(0.0, 0.0),
    )
}

fun compareMeasuredTrials(
    previous: FixtureResult,
    current: FixtureResult,
): MeasuredTrialComparison {
    val before = previous.fixture
    val after = current.fixture
    val contextDifferences = mutableListOf<String>()
    val hashFields =
        listOf(
            "engineSourceSha256" to "Moteur",
            "adapterSourceSha256" to "Adaptateur",
            "datasetSha256" to "Données",
        )
    for ((field, label) in hashFields) {
        val previousHash = previous.identity[field]
        val currentHash = current.identity[field]
        // Only the previous hash is format-checked; equality then implies the current one matches
        // too, and a missing or malformed hash counts as a difference.
        if (
            previousHash == null ||
            !previousHash.matches(Regex("[a-f0-9]{64}")) ||
            previousHash != currentHash
        ) {
            contextDifferences.add(label)
        }
    }
    if (before.id != after.id || before.synthetic != after.synthetic) {
        contextDifferences.add("Expérience")
    }
    if (before.capital != after.capital) contextDifferences.add("Capital initial")
    if (
        before.timeframe != after.timeframe ||
        before.bars != after.bars ||
        before.evaluationStart != after.evaluationStart
    ) {
        contextDifferences.add("Fenêtre d'évaluation")
    }
    if (!previous.matches || !current.matches) {
        contextDifferences.add("Concordance PC non confirmée")
    }
    // Any difference nulls every metric delta, while the two setting deltas are still reported.
    val comparable = contextDifferences.isEmpty()
    return MeasuredTrialComparison(
        emaPeriodDelta = after.emaPeriod - before.emaPeriod,
        feeBpsDelta = after.feeBps - before.feeBps,
        contextDifferences = contextDifferences,
        equityDelta = if (comparable) current.equityFinal - previous.equityFinal else null,
        pnlPointDelta = if (comparable) current.pnlPct - previous.pnlPct else null,
        drawdownPointDelta =
            if (comparable) current.maxDrawdownPct - previous.maxDrawdownPct else null,
        tradesDelta = if (comparable) current.trades - previous.trades else null,
    )
}

fun visibleDrawdown(
    equity: List<Double>,
    index: Int,
    capital: Double,
): VisibleDrawdown {
    require(index in equity.indices && capital.isFinite() && capital > 0.0)
    // The peak starts at the capital with index -1, so an early loss is measured from the initial
    // capital before any point exceeds it.
    var peak = capital
    var peakIndex = -1
    var maxPct = 0.0
    var maxPeak = capital
    var maxTrough = capital
    var maxPeakIndex = -1
    var maxTroughIndex = -1
    var currentUnits = 0.0
    val series =
        (0..index).map { current ->
            val value = equity[current]
            require(value.isFinite() && value >= 0.0)
            if (value > peak) {
                peak = value
                peakIndex = current
            }
            currentUnits = peak - value
            // Peak never falls below the positive capital, so this never divides by zero; capital
            // 100 then equity 110, 99 gives 11 / 110 = 10 %.
            val pct = currentUnits / peak * 100.0
            // Strict comparison keeps the earliest of equal maximum drawdowns.
            if (pct > maxPct) {
                maxPct = pct
                maxPeak = peak
                maxTrough = value
                maxPeakIndex = peakIndex
                maxTroughIndex = current
            }
            pct
        }
    return VisibleDrawdown(series, currentUnits, maxPct, maxPeak, maxTrough, maxPeakIndex, maxTroughIndex)
}
