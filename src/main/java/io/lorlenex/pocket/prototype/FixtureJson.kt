/*
 * Turns a size-capped JSON report into either a FixtureFailure or a fully checked FixtureResult,
 * and writes failures back in the same envelope. parse reads the root, branches on status, then
 * checks each section in turn (fixture settings, identity hashes, chart series, strategy and
 * buy-and-hold trade logs, costs, comparison) before building the result. Private extension
 * helpers apply the per-value rules: finite doubles, exact integers, 64-character lowercase hex
 * hashes and in-range trades. Any broken rule throws rather than returning a partial result.
 */
package io.lorlenex.pocket.prototype

import org.json.JSONArray
import org.json.JSONObject

object FixtureJson {
    fun parse(raw: String): FixtureOutcome {
        // The length is checked in characters before any parsing, so an oversized input is
        // rejected without building a JSONObject.
        require(raw.length <= 262_144) { "Result too large" }
        val root = JSONObject(raw)
        require(root.getString("schema") == FIXTURE_SCHEMA) { "Unexpected schema" }
        // An error envelope needs only schema, status, errorCode and message, so it returns before
        // any result section is read.
        if (root.getString("status") == "error") {
            return FixtureFailure(root.getString("errorCode"), root.getString("message"))
        }
        require(root.getString("status") == "completed") { "Unexpected status" }
        val fixtureJson = root.getJSONObject("fixture")
        val fixture = FixtureInfo(
            id = fixtureJson.getString("id"),
            synthetic = fixtureJson.getBoolean("synthetic"),
            bars = fixtureJson.integer("bars"),
            feeBps = fixtureJson.finite("feeBps"),
            capital = fixtureJson.finite("capital"),
            timeframe = fixtureJson.getString("timeframe"),
            emaPeriod = fixtureJson.integer("emaPeriod"),
            evaluationStart = fixtureJson.integer("evaluationStart")
        )
        require(fixture.emaPeriod in ExperimentSettings.EMA_PERIODS)
        require(fixture.feeBps in ExperimentSettings.FEE_BPS.map { it.toDouble() })
        // The expected FixtureInfo reuses the parsed feeBps and emaPeriod, so those two values may
        // vary (within the allowed sets checked above) while the id, bar count, capital and
        // timeframe must match these constants.
        require(
            fixture == FixtureInfo(
                "pocket_ema_cash_v2", true, 240,
                fixture.feeBps, 10_000.0, "1h", fixture.emaPeriod
            )
        ) { "Unexpected fixture" }
        val identityJson = root.getJSONObject("identity")
        // Each key maps to its hash, and a missing or malformed hash fails the whole parse.
        val identity = listOf(
            "engineSourceSha256", "adapterSourceSha256", "datasetSha256", "requestSha256"
        ).associateWith { identityJson.hash(it) }
        val metrics = root.getJSONObject("metrics")
        val chart = root.getJSONObject("chart")
        val equity = chart.getJSONArray("equity").numbers()
        val close = chart.getJSONArray("close").numbers()
        // Both series need exactly one sample per bar, for example 240 values each for the
        // expected fixture.
        require(equity.size == fixture.bars && close.size == fixture.bars) { "Invalid chart length" }
        // Trade indices are checked against this fixture's evaluationStart and bars.
        val fixtureTrades = trades(root.getJSONArray("tradeLog"), fixture)
        val buyHoldJson = root.getJSONObject("buyHold")
        val buyHoldMetrics = buyHoldJson.getJSONObject("metrics")
        val buyHoldEquity = buyHoldJson.getJSONArray("equity").numbers()
        val buyHoldTrades = trades(buyHoldJson.getJSONArray("tradeLog"), fixture)
        // Buy-and-hold must report and log exactly one trade, with one equity sample per bar.
        require(
            buyHoldEquity.size == fixture.bars &&
                buyHoldMetrics.integer("trades") == 1 &&
                buyHoldTrades.size == 1
        )
        // That single trade must span from evaluationStart to the last bar (index 239 when bars is
        // 240) and close with reason final_close.
        val buyHoldTrade = buyHoldTrades.single()
        require(
            buyHoldTrade.entryIndex == fixture.evaluationStart &&
                buyHoldTrade.exitIndex == fixture.bars - 1 &&
                buyHoldTrade.reason == "final_close"
        )
        val buyHold = BuyHoldResult(
            buyHoldMetrics.finite("equityFinal"),
            buyHoldMetrics.finite("pnlPct"),
            buyHoldMetrics.finite("maxDrawdownPct"),
            buyHoldEquity,
            buyHoldTrades,
            buyHoldJson.hash("requestSha256")
        )
        val costsJson = root.getJSONObject("costs")
        val costs = CostResult(
            costsJson.finite("strategyNoFeeEquityFinal"),
            costsJson.finite("strategyEquityReduction"),
            costsJson.finite("buyHoldNoFeeEquityFinal"),
            costsJson.finite("buyHoldEquityReduction"),
            costsJson.hash("strategyNoFeeRequestSha256"),
            costsJson.hash("buyHoldNoFeeRequestSha256")
        )
        val comparison = root.getJSONObject("comparison")
        val comparisonMismatches = comparison.getJSONArray("mismatches")
            .let { array -> (0 until array.length()).map { array.getString(it) } }
        val comparisonMatches = comparison.getBoolean("matches")
        val checkedFields = comparison.integer("checkedFields")
        // matches and an empty mismatch list must agree, so a report claiming a match while
        // listing mismatches is rejected.
        require(
            checkedFields > 0 && comparisonMatches == comparisonMismatches.isEmpty()
        ) { "Invalid comparison" }
        // The tolerances are compared with exact double equality against these literals.
        require(
            comparison.finite("absoluteTolerance") == 1e-10 &&
                comparison.finite("relativeTolerance") == 1e-12
        )
        val reportedTrades = metrics.integer("trades")
        // The reported count must equal the number of validated log entries.
        require(reportedTrades == fixtureTrades.size) { "Invalid trade count" }
        val elapsedMicros = root.getLong("elapsedMicros")
        require(elapsedMicros >= 0L) { "Invalid duration" }
        return FixtureResult(
            fixture = fixture,
            identity = identity,
            equityFinal = metrics.finite("equityFinal"),
            pnlPct = metrics.finite("pnlPct"),
            maxDrawdownPct = metrics.finite("maxDrawdownPct"),
            trades = reportedTrades,
            tradeLog = fixtureTrades,
            close = close,
            equity = equity,
            matches = comparisonMatches,
            checkedFields = checkedFields,
            mismatches = comparisonMismatches,
            elapsedMicros = elapsedMicros,
            platform = root.getString("platform"),
            buyHold = buyHold,
            costs = costs,
            equityVsBuyHold = root.finite("equityVsBuyHold")
        )
    }

    /**
     * getDouble is followed by a finiteness check, so NaN or infinite values are rejected with the
     * key named.
     */
    private fun JSONObject.finite(key: String): Double {
        val number = getDouble(key)
        require(number.isFinite()) { "Non-finite metric: $key" }
        return number
    }

    private fun JSONObject.integer(key: String): Int {
        // Non-numeric values fail here with IllegalStateException, not IllegalArgumentException.
        val number = get(key) as? Number ?: error("Invalid integer: $key")
        val value = number.toInt()
        // A round-trip check catches fractions and overflow: 240.5 becomes 240, and 240.0 !=
        // 240.5, so it fails; 3000000000 changes value when narrowed to Int, so it fails too.
        require(number.toDouble() == value.toDouble()) { "Invalid integer: $key" }
        return value
    }

    private fun JSONObject.hash(key: String): String {
        val value = getString(key)
        // Only exactly 64 lowercase hex characters pass; uppercase digits or a shorter value are
        // rejected.
        require(value.matches(Regex("[a-f0-9]{64}"))) { "Invalid identity: $key" }
        return value
    }

    private fun trades(array: JSONArray, fixture: FixtureInfo): List<FixtureTrade> =
        (0 until array.length()).map { index ->
            val trade = array.getJSONObject(index)
            FixtureTrade(
                trade.getString("side"),
                trade.integer("entryIndex"),
                trade.integer("exitIndex"),
                trade.finite("entryPrice"),
                trade.finite("exitPrice"),
                trade.finite("pnlPct"),
                trade.getString("reason")
            ).also {
                // Only long trades are accepted. Entry must fall in [evaluationStart, bars), exit
                // in [entryIndex, bars) (a same-bar exit is allowed), and both prices must be
                // positive.
                require(
                    it.side == "long" &&
                        it.entryIndex in fixture.evaluationStart until fixture.bars &&
                        it.exitIndex in it.entryIndex until fixture.bars &&
                        it.entryPrice > 0.0 &&
                        it.exitPrice > 0.0
                )
            }
        }

    private fun JSONArray.numbers(): List<Double> =
        (0 until length()).map { index ->
            val value = getDouble(index)
            // One non-finite sample rejects the whole series.
            require(value.isFinite()) { "Non-finite chart sample" }
            value
        }

    /**
     * Writes the exact fields that parse's error branch reads, so parse can turn this output back
     * into a FixtureFailure.
     */
    fun failureJson(failure: FixtureFailure): String = JSONObject()
        .put("schema", FIXTURE_SCHEMA)
        .put("status", "error")
        .put("errorCode", failure.errorCode)
        .put("message", failure.message)
        .toString()
}
