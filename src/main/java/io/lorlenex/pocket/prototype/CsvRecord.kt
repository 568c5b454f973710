/*
 * Holds one CSV upload together with the JSON run result produced for it, and exposes the parsed
 * settings, metrics and per-bar series as properties. Kotlin runs the property initializers and
 * the init block in textual order, so every field is parsed before validation starts, and a
 * malformed or missing key throws during construction. bundle and decode turn a record into a
 * single JSON string and back, and decode calls the constructor, so every check runs again.
 */
package io.lorlenex.pocket.prototype

import org.json.JSONArray
import org.json.JSONObject

/** A bounded user CSV plus its parsed run result, validated on construction. */
data class CsvRecord(
    val filename: String,
    val csv: String,
    val raw: String,
    val example: Boolean,
    val recordedAt: Long,
) {
    val result = JSONObject(raw); val dataset = result.getJSONObject("dataset"); val settings = result.getJSONObject("settings")
    /**
     * bars must stay above the series properties, because series reads it; declared later, it
     * would still be 0 and every length check would fail.
     */
    val ema = settings.getInt("emaPeriod"); val fee = settings.getInt("feeBps"); val bars = dataset.getInt("bars")
    val strategy = result.getJSONObject("strategy").getJSONObject("metrics")
    val benchmark = result.getJSONObject("buyHold").getJSONObject("metrics")
    val equity = series(result.getJSONObject("strategy"), "equity"); val holdEquity = series(result.getJSONObject("buyHold"), "equity")
    val close = series(result, "close")
    init {
        require(result.getString("schema") == "lorlenex.pocket_csv_run.v1" && result.getString("status") == "completed")
        require(filename.isNotBlank() && filename.length <= 160 && recordedAt > 0)
        val bytes = csv.toByteArray(Charsets.UTF_8); require(bytes.size <= CSV_MAX_BYTES && raw.length <= CSV_BUNDLE_BYTES)
        require(bars in 60..5000 && dataset.getInt("evaluationStart") == 55 && ema in ExperimentSettings.EMA_PERIODS && fee in ExperimentSettings.FEE_BPS)
        // Ties the result to this exact CSV text, so a record whose csv changed after the run is
        // rejected.
        require(dataset.getString("fileSha256") == csvSha256(csv))
        require(result.getDouble("capital") == 10_000.0 && result.getDouble("cashEquityFinal") == 10_000.0)
        require(!result.getBoolean("isForecast") && result.isNull("holdout"))
        listOf(strategy, benchmark).forEach { value ->
            listOf("equityFinal", "pnlPct", "maxDrawdownPct").forEach { require(value.getDouble(it).isFinite()) }
            require(value.getInt("trades") >= 0)
        }
    }
    private fun series(root: JSONObject, key: String): List<Double> {
        // For example, bars = 300 needs an array of exactly 300 entries, each finite and not
        // negative.
        val array: JSONArray = root.getJSONArray(key); require(array.length() == bars)
        return List(bars) { index -> val value = array.getDouble(index); require(value.isFinite() && value >= 0); value }
    }
    fun bundle(): String = JSONObject().put("schema", "lorlenex.pocket_csv_bundle.v1").put("filename", filename)
        .put("csv", csv).put("result", result).put("example", example).put("recordedAtMillis", recordedAt).toString()
    companion object {
        fun decode(bundle: String): CsvRecord {
            val root = JSONObject(bundle); require(root.getString("schema") == "lorlenex.pocket_csv_bundle.v1")
            return CsvRecord(root.getString("filename"), root.getString("csv"), root.getJSONObject("result").toString(),
                root.getBoolean("example"), root.getLong("recordedAtMillis"))
        }
    }
}
