/*
 * Holds a 3x3 grid of reruns around a base record, checks the grid against the base run on
 * construction, and serializes it with the base bundle embedded. decode rebuilds the base through
 * CsvRecord.decode, so both the grid and the base record are validated again.
 */
package io.lorlenex.pocket.prototype

import org.json.JSONArray
import org.json.JSONObject

data class CsvStress(val base: CsvRecord, val cells: List<CsvCell>, val completedAt: Long) {
    val emas = listOf(base.ema - 2, base.ema, base.ema + 2); val fees = listOf(base.fee, base.fee + 10, base.fee + 25)
    init {
        // Cells must be listed with EMA as the outer loop and fee as the inner one. For EMA 20 and
        // fee 5 the order is (18,5), (18,15), (18,30), (20,5) and so on, which puts the base cell
        // at index 4.
        require(cells.size == 9 && completedAt > 0 && cells.map { it.ema to it.fee } == emas.flatMap { ema -> fees.map { fee -> ema to fee } })
        val original = cells.single { it.ema == base.ema && it.fee == base.fee }
        require(original.json.getString("requestSha256") == base.result.getJSONObject("strategy").getString("requestSha256"))
        require(kotlin.math.abs(original.pnl - base.strategy.getDouble("pnlPct")) < 1e-9)
    }
    fun bundle(): String = JSONObject().put("schema", "lorlenex.pocket_fragility.v1").put("base", JSONObject(base.bundle()))
        .put("cells", JSONArray(cells.map { it.json })).put("completedAtMillis", completedAt).put("isForecast", false).put("holdout", JSONObject.NULL)
        .put("method", "Fixed 3x3 local grid: EMA +/-2, fees +0/+10/+25 bps per side. Same data and evaluation window. Retrospective sensitivity, not success probability.").toString()
    companion object {
        fun decode(text: String): CsvStress {
            val root = JSONObject(text); require(root.getString("schema") == "lorlenex.pocket_fragility.v1" && !root.getBoolean("isForecast") && root.isNull("holdout"))
            // The length is checked before List(9) runs, so a short array fails here and not
            // partway through indexing.
            val values = root.getJSONArray("cells"); require(values.length() == 9)
            return CsvStress(CsvRecord.decode(root.getJSONObject("base").toString()), List(9) { CsvCell(values.getJSONObject(it)) }, root.getLong("completedAtMillis"))
        }
    }
}
