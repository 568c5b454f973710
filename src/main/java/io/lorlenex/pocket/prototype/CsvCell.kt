/*
 * Builds one validated grid cell from a JSON object, either given directly or assembled by
 * fromNative from a native run result checked against a base CsvRecord. The constructor reads the
 * EMA period, fee, metrics, drawdown and cash exposure eagerly, so missing keys throw before the
 * init block runs. The init block then rejects out-of-range or non-finite values, so every
 * constructed CsvCell has passed those checks.
 */
package io.lorlenex.pocket.prototype

import org.json.JSONObject

data class CsvCell(val json: JSONObject) {
    val ema = json.getInt("emaPeriod")
    val fee = json.getInt("feeBps")
    val metrics = json.getJSONObject("metrics")
    val pnl = metrics.getDouble("pnlPct")
    val drawdown = json.getDouble("drawdownAfterCostsPct")
    val cash = json.getJSONObject("exposure").getDouble("cashTimePct")

    init {
        // Both bounds are inclusive; for example, ema 2 or fee 101 throws
        // IllegalArgumentException.
        require(ema in 3..55 && fee in 0..100)
        // A NaN or infinite value in any of these five numbers fails the check.
        require(listOf(
            pnl, drawdown, cash, metrics.getDouble("equityFinal"), json.getDouble("buyHoldPnlPct")
        ).all(Double::isFinite))
        require(cash in 0.0..100.0 && drawdown in 0.0..100.0 && metrics.getInt("trades") >= 0)
        // The request hash must be exactly 64 lowercase hex characters, the length of a hex
        // SHA-256 digest.
        require(json.getString("requestSha256").matches(Regex("[0-9a-f]{64}")))
    }

    companion object {
        /** Validates a native run result against the base record and extracts one grid cell. */
        fun fromNative(
            raw: String,
            base: CsvRecord,
            ema: Int,
            fee: Int,
        ): CsvCell {
            val result = JSONObject(raw)
            require(result.getString("schema") == "lorlenex.pocket_csv_run.v1" &&
                result.getString("status") == "completed")
            // Both source hashes must equal the base record's, so results from a different engine
            // or adapter build are refused.
            for (key in listOf("engineSourceSha256", "adapterSourceSha256")) {
                require(result.getString(key) == base.result.getString(key)) {
                    "Version du moteur différente. Recalculez le fichier avant le test."
                }
            }
            val dataset = result.getJSONObject("dataset")
            // These four dataset identity fields must match the base, tying the cell to the same
            // file and evaluation window.
            for (key in listOf("fileSha256", "datasetSha256", "evaluationTimestamp", "lastTimestamp")) {
                require(dataset.getString(key) == base.dataset.getString(key)) {
                    "Données du scénario différentes."
                }
            }
            // The settings echoed by the run must equal the requested period and fee, so a result
            // cannot be filed under the wrong grid cell.
            require(result.getJSONObject("settings").getInt("emaPeriod") == ema &&
                result.getJSONObject("settings").getInt("feeBps") == fee)
            // Only non-forecast runs with a null or absent holdout are accepted.
            require(!result.getBoolean("isForecast") && result.isNull("holdout"))
            val exposure = result.getJSONObject("exposure")
            require(exposure.getString("schema") == "lorlenex.pocket_exposure.v1")
            require(result.getString("indicatorSemantics") ==
                "window_reseeded_ema_n_bars_not_tradingview_ta_ema")
            val run = result.getJSONObject("strategy")
            // Repacks only the fields the constructor reads, so the init checks also run on the
            // native values.
            return CsvCell(JSONObject()
                .put("emaPeriod", ema)
                .put("feeBps", fee)
                .put("metrics", run.getJSONObject("metrics"))
                .put("requestSha256", run.getString("requestSha256"))
                .put("exposure", exposure)
                .put("drawdownAfterCostsPct", result.getDouble("drawdownAfterCostsPct"))
                .put("buyHoldPnlPct",
                    result.getJSONObject("buyHold").getJSONObject("metrics").getDouble("pnlPct")),
            )
        }
    }
}
