/*
 * Calls the native library through NativeBridge, CsvNativeBridge and CsvResearchBridge directly,
 * without the UI, on the reference JSON and the example CSV from the app assets. Fixture output
 * goes through FixtureJson.parse, and each test casts to the case it expects, so getting a
 * FixtureResult where a FixtureFailure was expected, or the reverse, fails the cast. The CSV tests
 * read the bridge JSON with org.json and check it against Kotlin helpers such as CsvRecord,
 * csvNetDrawdown and csvSha256.
 */
package io.lorlenex.pocket.prototype

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs N1 and N2: the native library through its Kotlin bridges. */
@RunWith(RobolectricTestRunner::class)
class NativeEngineTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val reference = app.assets.open("reference-pc.json").bufferedReader().use { it.readText() }
    private val example = app.assets.open("exemple-synthetique.csv").use { csvReadUtf8(it, CSV_MAX_BYTES) }

    /**
     * The json parameter defaults to the untouched reference, so a test can pass in an edited or
     * broken copy instead.
     */
    private fun fixture(ema: Int, fee: Int, json: String = reference) = FixtureJson.parse(NativeBridge.runFixture(json, ema, fee))

    @Test
    fun fixtureRunsMatchThePcReferenceAndFollowTheRule() {
        for ((ema, fee) in listOf(6 to 0, 24 to 25)) {
            val result = fixture(ema, fee) as FixtureResult
            assertTrue(result.matches)
            assertEquals(ema to fee.toDouble(), result.fixture.emaPeriod to result.fixture.feeBps)
            // Long exactly while close > window-reseeded EMA, from bar 55 to the bar before the last.
            for (t in 55 until 239) {
                // subList's end is exclusive, so this window holds ema closes ending at bar t
                // inclusive.
                val window = result.close.subList(t - ema + 1, t + 1)
                // The average starts from the window's first close, and each later close moves it
                // by 2 / (ema + 1); for EMA 6 that is five steps of 2/7.
                val average = window.drop(1).fold(window[0]) { e, c -> e + 2.0 / (ema + 1) * (c - e) }
                assertEquals("bar $t", result.close[t] > average, result.positionAfterBar(t))
            }
            val f = fee / 10_000.0
            // f is the fee as a fraction, so 25 bps gives 0.0025; buy-and-hold enters at bar 55
            // and exits at bar 239 from capital 10 000, paying the fee on both sides.
            assertEquals(10_000 * (1 - f) * result.close[239] / result.close[55] * (1 - f), result.buyHold.equityFinal, 1e-6)
            assertEquals(result.equityFinal - result.buyHold.equityFinal, result.equityVsBuyHold, 1e-9)
        }
    }

    @Test
    fun aReferenceThatLacksTheSettingsDiffersOrCannotBeReadIsReported() {
        val root = JSONObject(reference)
        val runs = root.getJSONArray("runs")
        // first{} throws if the reference has no run with EMA 12 and fee 10.
        val index = (0 until runs.length()).first { runs.getJSONObject(it).getInt("emaPeriod") == 12 && runs.getJSONObject(it).getInt("feeBps") == 10 }
        val metrics = runs.getJSONObject(index).getJSONObject("metrics")
        // metrics, runs and root are the same objects, so this edit and the later remove(index)
        // both change what root.toString() produces.
        metrics.put("equityFinal", metrics.getDouble("equityFinal") + 0.01)
        val changed = fixture(12, 10, root.toString()) as FixtureResult
        assertFalse(changed.matches)
        // Moving one metric by 0.01 must be reported by its path alone.
        assertEquals(listOf("metrics.equityFinal"), changed.mismatches)
        runs.remove(index)
        assertEquals("REFERENCE_SETTINGS_MISSING", (fixture(12, 10, root.toString()) as FixtureFailure).errorCode)
        assertEquals("REFERENCE_UNREADABLE", (fixture(12, 10, "{") as FixtureFailure).errorCode)
    }

    @Test
    fun csvRunOfTheExampleBuildsARecord() {
        val record = CsvRecord("exemple-synthetique.csv", example, CsvResearchBridge.runScenario(example, 12, 10), true, 1L)
        assertEquals(300, record.bars)
        // pnlPct must equal the final equity's percentage change from 10 000; for example, 10 500
        // would give 5.0.
        assertEquals((record.equity.last() / 10_000 - 1) * 100, record.strategy.getDouble("pnlPct"), 1e-9)
        assertTrue(record.strategy.getInt("trades") > 0)
        assertEquals(csvNetDrawdown(record)!!, record.strategy.getDouble("maxDrawdownPct"), 0.0)
    }

    @Test
    fun aBadRowGivesItsLineAndMessage() {
        val lines = example.lines().toMutableList()
        lines[10] = lines[10].split(",").toMutableList().also { it[2] = "abc" }.joinToString(",")
        val error = JSONObject(CsvNativeBridge.runCsv(lines.joinToString("\n"), 12, 10)).getJSONObject("error")
        assertEquals(11, error.getInt("line"))
        assertEquals("Clôture non numérique.", error.getString("message"))
        val short = JSONObject(CsvNativeBridge.runCsv(example.lines().take(50).joinToString("\n"), 12, 10)).getJSONObject("error")
        // With only the first 50 lines, an error comes back without any line number.
        assertTrue(short.isNull("line"))
    }

    @Test
    fun theSameRequestGivesTheSameHashAndAnotherFeeAnother() {
        fun strategyHash(csv: String, fee: Int) = JSONObject(CsvResearchBridge.runScenario(csv, 12, fee)).getJSONObject("strategy").getString("requestSha256")
        // Both bridges must give the same request hash for the same CSV and settings.
        assertEquals(strategyHash(example, 10), JSONObject(CsvNativeBridge.runCsv(example, 12, 10)).getJSONObject("strategy").getString("requestSha256"))
        assertNotEquals(strategyHash(example, 10), strategyHash(example, 25))
        // The same bars laid out differently keep their dataset hash, and so their request hash.
        val crlf = example.replace("\n", "\r\n")
        assertEquals(strategyHash(example, 10), strategyHash(crlf, 10))
        val dataset = JSONObject(CsvResearchBridge.runScenario(crlf, 12, 10)).getJSONObject("dataset")
        // The file hash follows the exact text passed in, here the CRLF version, and must match
        // the Kotlin csvSha256.
        assertEquals(csvSha256(crlf), dataset.getString("fileSha256"))
    }
}
