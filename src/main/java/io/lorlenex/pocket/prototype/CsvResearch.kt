/*
 * Helpers over validated records: a run key, a comparability test, and two optional metrics read
 * from the result JSON and checked against a range.
 */
package io.lorlenex.pocket.prototype

const val CSV_REFERENCE_FILE = "pocket-csv-reference-v1.json"
const val CSV_STRESS_FILE = "pocket-csv-fragility-v1.json"

/**
 * The key is the file hash, EMA, fee, engine hash and adapter hash joined by colons, so filename,
 * example and recordedAt never change it.
 */
fun csvRunKey(record: CsvRecord) = listOf(
    record.dataset.getString("fileSha256"),
    record.ema,
    record.fee,
    record.result.getString("engineSourceSha256"),
    record.result.getString("adapterSourceSha256"),
).joinToString(":")

/** Strict result-to-result comparison: same dataset, engine, adapter and evaluation timestamp. */
fun csvComparable(a: CsvRecord, b: CsvRecord): Boolean =
    a.dataset.getString("datasetSha256") == b.dataset.getString("datasetSha256") &&
        a.result.getString("engineSourceSha256") == b.result.getString("engineSourceSha256") &&
        a.result.getString("adapterSourceSha256") == b.result.getString("adapterSourceSha256") &&
        a.dataset.getString("evaluationTimestamp") == b.dataset.getString("evaluationTimestamp")

/**
 * Returns null only when exposure is absent; an exposure object without cashTimePct throws.
 */
fun csvCashTime(record: CsvRecord): Double? = record.result.optJSONObject("exposure")?.getDouble("cashTimePct")?.also {
    require(it.isFinite() && it in 0.0..100.0)
}

/** Null when the result has no drawdown-after-costs value. */
fun csvNetDrawdown(record: CsvRecord): Double? = if (record.result.has("drawdownAfterCostsPct")) {
    // A value outside 0 to 100 throws instead of returning null.
    record.result.getDouble("drawdownAfterCostsPct").also {
        require(it.isFinite() && it in 0.0..100.0)
    }
} else {
    null
}
